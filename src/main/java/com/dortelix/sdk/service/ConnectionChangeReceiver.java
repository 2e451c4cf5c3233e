/*
 * Watches connectivity and Wi-Fi network-state broadcasts and tells the listener when the network
 * type changes. Each broadcast reads the type Scanner has stored, asks Scanner to fetch the
 * current one, and calls the listener only if the two differ. The constructor runs the same check
 * once right away, so the listener can fire before register is called. register and unregister
 * attach this receiver to the stored context with the shared filter, and swallow any exception,
 * such as one from unregistering a receiver that is not registered.
 */
package com.dortelix.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.dortelix.sdk.dlna.Scanner;
import com.dortelix.sdk.dlna.XmlUtils;

import java.util.ConcurrentModificationException;

public class ConnectionChangeReceiver extends BroadcastReceiver {


	/**
	 * Filled once in the static block with both actions and shared by every instance.
	 */
	private static final IntentFilter filter = new IntentFilter();
	
	/**
	 * Notified when the network type changes.
	 */
	private OnNetworkChangeListener listener = null;
	private Context context;
	
	static {
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	}
	
	public static interface OnNetworkChangeListener {
		public void onNetworkTypeChanged(int networkType);
	}
	
	/**
	 * Used only as the key for the logger in onReceive.
	 */
	private static final Class<?> receiverClass = ConnectionChangeReceiver.class;
	
	/**
	 * Checks the current network type right away.
	 * 
	 * @param context
	 */
	public ConnectionChangeReceiver(OnNetworkChangeListener listener, Context context) {
		this.context = context;
		this.listener = listener;
		// onReceive never reads its intent, so null works for this first check.
		onReceive(context, null);
	}
	
	public final void register() {
		try {
			context.registerReceiver(this, filter);
		} catch (Exception e) {
			// Ignore
		}
	}
	
	public final void unregister() {
		try {
			context.unregisterReceiver(this);
		} catch (Exception e) {
			// Ignore
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The stored type is read before fetchNetworkType overwrites it with the new one.
		int previousNetworkType = Scanner.getNetworkType();
		int networkType = Scanner.fetchNetworkType(context);
		
		try {
			// A ConcurrentModificationException from logging is swallowed so that it cannot stop
			// the listener from being told.
			XmlUtils.getLogger(receiverClass).log("Network type changed to: " + networkType + " from: " + previousNetworkType);
		} catch (ConcurrentModificationException e) {
			// Ignore
		}
		// When one change sends both broadcast actions, the second one finds the stored type
		// already updated (say 1 and 1) and does not notify again.
		if (previousNetworkType != networkType) {
			listener.onNetworkTypeChanged(networkType);
		}
	}
}

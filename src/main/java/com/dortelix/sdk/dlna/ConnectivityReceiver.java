package com.dortelix.sdk.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

/** The control point's network handler: on a connectivity broadcast, searches again or drops the socket. */
public class ConnectivityReceiver implements NetworkHandler {
    private final WifiSupport transport;
    private final Session session;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetworkChanged(Scanner.fetchNetworkType(context) == ConnectivityManager.TYPE_WIFI);
        }
    };

    public ConnectivityReceiver(WifiSupport transport, Session session, WifiManager wifiManager,
            ConnectivityManager connectivityManager) {
        this.transport = transport;
        this.session = session;
        this.wifiManager = wifiManager;
        this.connectivityManager = connectivityManager;
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }

    @Override
    public void onNetworkChanged(boolean connected) {
        // PHASE2: on Wi-Fi, reopen the transport and refresh the search; without it, close the
        // transport and clear discovery.
        if (!connected) {
            transport.close();
        }
    }
}

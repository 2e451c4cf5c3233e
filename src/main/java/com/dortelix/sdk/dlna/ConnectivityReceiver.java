package com.dortelix.sdk.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The control point's network handler: on a connectivity broadcast, searches again on Wi-Fi (the
 * search opens the transport), or else closes the transport and forgets the devices found.
 */
public class ConnectivityReceiver implements NetworkHandler {
    private final SsdpTransport transport;
    private final Session session;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read here, not through Scanner, whose stored type ConnectionChangeReceiver compares.
            NetworkInfo active = connectivityManager.getActiveNetworkInfo();
            onNetworkChanged(active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI);
        }
    };

    public ConnectivityReceiver(SsdpTransport transport, Session session, WifiManager wifiManager,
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
        if (connected) {
            session.controlPoint.getRequests().refresh();
        } else {
            transport.close();
            session.controlPoint.getDiscovery().clear();
        }
    }
}

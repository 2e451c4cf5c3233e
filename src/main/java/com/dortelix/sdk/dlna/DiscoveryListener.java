package com.dortelix.sdk.dlna;

/** Told by the control point's discovery when devices come, change or go. */
public interface DiscoveryListener {
    void onDeviceAdded(RemoteDevice msg);

    void onDeviceRemoved(RemoteDevice msg);

    void onDeviceUpdated(RemoteDevice msg);

    void onDeviceLost(RemoteDevice msg);

    void onServiceEvent(ServiceEvent e);
}

package com.dortelix.sdk.dlna;

/** Told by the control point's discovery when devices come, change or go. */
public interface DiscoveryListener {
    void onDeviceAdded(Message2 msg);

    void onDeviceRemoved(Message2 msg);

    void onDeviceUpdated(Message2 msg);

    void onDeviceLost(Message2 msg);

    void onServiceEvent(ServiceEvent e);
}

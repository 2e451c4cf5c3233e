package com.dortelix.sdk.dlna;

/** A DiscoveryListener that ignores every event; subclasses override the ones they need. */
public abstract class EventHandler implements DiscoveryListener {
    @Override public void onDeviceAdded(Message2 msg) { }
    @Override public void onDeviceRemoved(Message2 msg) { }
    @Override public void onDeviceUpdated(Message2 msg) { }
    @Override public void onDeviceLost(Message2 msg) { }
    @Override public void onServiceEvent(ServiceEvent e) { }
}

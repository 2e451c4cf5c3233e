package com.dortelix.sdk.dlna;

/** A DiscoveryListener that ignores every event; subclasses override the ones they need. */
public abstract class DiscoveryAdapter implements DiscoveryListener {
    @Override public void onDeviceAdded(RemoteDevice msg) { }
    @Override public void onDeviceRemoved(RemoteDevice msg) { }
    @Override public void onDeviceUpdated(RemoteDevice msg) { }
    @Override public void onDeviceLost(RemoteDevice msg) { }
    @Override public void onServiceEvent(ServiceEvent e) { }
}

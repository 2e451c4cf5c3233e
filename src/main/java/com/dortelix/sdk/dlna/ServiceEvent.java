package com.dortelix.sdk.dlna;

/** A device's service announced gone (a byebye for one of its services); handled as the device lost. */
public class ServiceEvent extends DeviceMessage {
    public ServiceEvent(RemoteDeviceIdentity identity) {
        super(identity);
    }
}

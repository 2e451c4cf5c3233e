package com.dortelix.sdk.dlna;

import java.io.Serializable;

/** What the network said about a device (an SSDP message): its identity. */
public class RemoteDevice implements Serializable {
    protected final RemoteDeviceIdentity identity;

    public RemoteDevice(RemoteDeviceIdentity identity) {
        this.identity = identity;
    }

    public RemoteDeviceIdentity getIdentity() {
        return identity;
    }
}

package com.dortelix.sdk.dlna;

import java.io.Serializable;

/** A UPnP device or service type, e.g. "AVTransport" in urn:schemas-upnp-org:service:AVTransport:1. */
public class ServiceType implements Serializable {
    private final String typeName;
    private final String urn;

    public ServiceType(String typeName) {
        this(typeName, null);
    }

    public ServiceType(String typeName, String urn) {
        this.typeName = typeName;
        this.urn = urn;
    }

    public String getTypeName() {
        return typeName;
    }

    /** The full urn when known, else the type name. */
    public String getDisplayString() {
        return urn != null ? urn : typeName;
    }
}

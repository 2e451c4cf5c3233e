package com.dortelix.sdk.dlna;

import java.net.URL;

/** A device known from its SSDP message and, once fetched, its description: type, details, services. */
public class DeviceMessage extends Message2 {
    public ServiceType deviceType = null;
    public DeviceDetails descriptor = null;
    public ServiceRef[] services = null;
    public URL[] endpoints = new URL[0];

    public DeviceMessage(RemoteDeviceIdentity identity) {
        super(identity);
    }

    /** True once the description has been read. */
    public boolean isComplete() {
        return descriptor != null && services != null && deviceType != null;
    }

    public DeviceDetails getDescriptor() {
        return descriptor;
    }

    public ServiceType getDeviceType() {
        return deviceType;
    }

    public ServiceRef[] getServices() {
        return services;
    }

    /** The service of that type, or null. */
    public ServiceRef findService(ServiceType type) {
        for (int i = 0; services != null && i < services.length; i++) {
            if (services[i].identity.getType().equals(type.getTypeName())) {
                return services[i];
            }
        }
        return null;
    }

    public boolean hasEndpoints() {
        return endpoints.length > 0;
    }

    public URL[] getEndpoints() {
        return endpoints;
    }
}

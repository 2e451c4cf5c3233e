package com.dortelix.sdk.dlna;

import java.io.Serializable;
import java.net.URL;

/**
 * Details from a device description. The descriptor holds friendlyName and baseUrl; its model
 * node holds modelName (name), manufacturer (description) and modelNumber (number); its device
 * node holds modelDescription (name).
 */
public class DeviceDetails implements Serializable {
    public String name = null;
    public String description = null;
    public String number = null;
    public String friendlyName = null;
    public URL baseUrl = null;
    public DeviceDetails model = null;
    public DeviceDetails device = null;

    public String getFriendlyName() {
        return friendlyName;
    }

    public DeviceDetails getModelDetails() {
        return model;
    }

    public DeviceDetails getDeviceDetails() {
        return device;
    }

    public URL getBaseUrl() {
        return baseUrl;
    }
}

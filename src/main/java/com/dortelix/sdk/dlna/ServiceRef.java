package com.dortelix.sdk.dlna;

import java.io.Serializable;
import java.net.URL;

/** One service of a device: its identity and the URL its SOAP actions are posted to. */
public class ServiceRef implements Serializable {
    public final ServiceIdentity identity;
    public final URL controlUrl;

    public ServiceRef(ServiceIdentity identity, URL controlUrl) {
        this.identity = identity;
        this.controlUrl = controlUrl;
    }
}

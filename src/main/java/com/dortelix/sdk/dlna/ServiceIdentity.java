/*
 * Holds the three parts of a UPnP service type urn; toString joins them back into the urn.
 */
package com.dortelix.sdk.dlna;

import java.io.Serializable;

/** A service's type urn parts: namespace, type and version. */
public class ServiceIdentity implements Serializable {
    private final String namespace;
    private final String type;
    private final int version;

    public ServiceIdentity(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getNamespace() { return namespace; }
    public String getType() { return type; }
    public int getVersion() { return version; }

    /** "urn:NAMESPACE:service:TYPE:VERSION", the SOAPAction's service part. */
    @Override
    public String toString() {
        // For example, namespace schemas-upnp-org, type AVTransport and version 1 give
        // urn:schemas-upnp-org:service:AVTransport:1.
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}

package com.dortelix.sdk.dlna;

import java.io.Serializable;
import java.net.URL;

/** Who a found device is: its UDN and the location of its description. */
public class RemoteDeviceIdentity implements Serializable {
    public final Udn udn;
    public final URL location;

    public RemoteDeviceIdentity(String udn, URL location) {
        this.udn = new Udn(udn);
        this.location = location;
    }

    /** Holds the "host:port" of the location, which AudioControl reads back. */
    @Override
    public String toString() {
        return "(RemoteDeviceIdentity) UDN: " + udn.value + ", Descriptor: " + location;
    }

    /** A unique device name without its "uuid:" prefix. */
    public static final class Udn implements Serializable {
        public final String value;

        public Udn(String value) {
            this.value = value;
        }
    }
}

package com.dortelix.sdk.dlna;

import java.beans.PropertyChangeSupport;
import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

public abstract class MdnsBrowser implements Closeable {

    public static MdnsBrowser create() throws IOException {
        return new JmdnsBrowser();
    }

    public abstract ServiceDescriptor getServiceDescriptor(String type, String name);

    public abstract void setListener(String type, MdnsServiceListener listener);

    public static interface Provider<T> {

        Collection<DeviceItem> getItems() throws Exception;

        PropertyChangeSupport getChangeSupport();

        Source getPrimary();

        Bus getSecondary();
    }

    /** An item a Provider lists. */
    public static interface DeviceItem {}

    /** A Provider's primary source. */
    public static interface Source {}

    /** A Provider's secondary channel. */
    public static interface Bus {}

}

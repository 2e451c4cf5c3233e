package com.dortelix.sdk.dlna;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public abstract class ServiceDescriptor implements Cloneable {

    /**
     * A shared zero-length array that callers can return instead of allocating a new one.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyShallow();
    }

    /**
     * Fields are copied by reference, so arrays and address lists stay shared with the original.
     * Since this class implements Cloneable, super.clone() does not throw here, and the null
     * return is not reached.
     */
    public ServiceDescriptor copyShallow() {
        try {
            return (ServiceDescriptor) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public abstract boolean isPersistent();

    public abstract String getName();

    public abstract String getType();

    public abstract String getDomain();

    public abstract String getApplication();

    @Deprecated
    public abstract InetAddress getInetAddress();

    public abstract Inet4Address[] getInet4Addresses();

    public abstract Inet6Address[] getInet6Addresses();

    public abstract int getPort();

    public abstract int getPriority();

    public abstract int getWeight();

    public abstract byte[] getTextBytes();

    public abstract boolean hasProperties();

    public abstract String getQualifiedName();

    public abstract String getDescription();

    public abstract String getNiceTextString();

    public abstract String getTextString();

    public enum ServiceField {
        Domain,
        Protocol,
        Application,
        Instance,
        Subtype
    }
}

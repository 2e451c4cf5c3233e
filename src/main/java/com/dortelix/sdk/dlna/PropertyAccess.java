/*
 * Declares indexed read and write access to a sized collection of property values.
 */
package com.dortelix.sdk.dlna;

public interface PropertyAccess
{
    public abstract int size();
    public abstract Object get(int i);
    public abstract void set(int i, Property property);
    public abstract void set(int i, Object obj);
}

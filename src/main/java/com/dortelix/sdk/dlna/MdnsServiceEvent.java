package com.dortelix.sdk.dlna;

import java.util.EventObject;

/**
 * Event whose copies are shallow clones made through copy().
 */
public abstract class MdnsServiceEvent extends EventObject implements Cloneable
{
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

    public MdnsServiceEvent( Object target )
    {
        super( target );
    }

    // Implementation of the Cloneable interface.
    public MdnsServiceEvent copy()
    {
        MdnsServiceEvent ev = null;
        try
        {
            // The class implements Cloneable, so super.clone() succeeds and this path does not return
            // null.
            ev = (MdnsServiceEvent) super.clone();
        }
        catch( CloneNotSupportedException ex ) {}
        return ev;
    }

    public abstract String getType();

    public abstract String getName();

    public abstract ServiceDescriptor getInfo();

    public abstract MdnsBrowser getBrowser();
}

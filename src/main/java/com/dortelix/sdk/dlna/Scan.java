package com.dortelix.sdk.dlna;

import java.util.EventObject;

/**
 * Event whose copies are shallow clones made through copy().
 */
public abstract class Scan extends EventObject implements Cloneable
{
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

    public Scan( Object target )
    {
        super( target );
    }

    // Implementation of the Cloneable interface.
    public Scan copy()
    {
        Scan ev = null;
        try
        {
            // Scan implements Cloneable, so super.clone() succeeds and this path does not return
            // null.
            ev = (Scan) super.clone();
        }
        catch( CloneNotSupportedException ex ) {}
        return ev;
    }

    public abstract String getName();

    public abstract String getDescription();

    public abstract ServiceDescriptor getHandler();

    public abstract Connection getRequest();
}

/*
 * Maps a numeric DNS option code to a named constant, and prints each constant as its name and
 * number.
 */
package com.dortelix.sdk.dlna;

public enum DnsOptionCode
{
    Unknown( 65535 ),
    LLQ( 1 ),
    UL(2),
    NSID(3),
    Owner(4);

    private final int code;

    private DnsOptionCode( int code )
    {
        this.code = code;
    }

    /**
     * Unrecognised codes map to Unknown (65535) instead of throwing.
     */
    public static DnsOptionCode fromCode( int code )
    {
        // Linear search over values() in declaration order.
        for( DnsOptionCode state : values() )
        {
            if( state.code == code ) return state;
        }

        return Unknown;
    }

    @Override
    public final String toString()
    {
        // For example "UL index 2".
        return this.name() + " index " + code;
    }
}

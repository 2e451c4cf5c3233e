/*
 * Splits a header byte into its top two bits, matched against each constant's index, and its low
 * six bits, returned as a plain int.
 */
package com.dortelix.sdk.dlna;

public enum DnsLabel {
    Unknown(128), Standard(0x0), Compressed(0xc0), Extended(64);

    private final int index;

    DnsLabel( int index){
        this.index = index;
    }

    public static DnsLabel fromHeaderByte( int headerWithControlBits){
        // Example: 0xC5 masks to 0xC0 and gives Compressed, while lowSixBits gives 5; 0x80 gives
        // Unknown, whose index is 128.
        int myBits = (headerWithControlBits & 0xC0);
        for( DnsLabel i :DnsLabel.values()){
            if( i.index == myBits){
                return i;
            }
        }
        return Unknown;
    }

    public static int lowSixBits(int headerWithControlBits){
        return headerWithControlBits & 0x3F;
    }

    @Override
    public final String toString() {
        return new StringBuilder().append( name()).append( " index ").append(index).toString();
    }
}

package com.dortelix.sdk.dlna;

import java.nio.charset.Charset;

/** Carries bytes in a String (one char per byte, ISO-8859-1), for the Bundle of a Message. */
public final class StringCodec {
    private static final Charset BYTES = Charset.forName("ISO-8859-1");

    private StringCodec() {}

    public static String encode(byte[] data) {
        return new String(data, BYTES);
    }

    public static byte[] decode(String text) {
        return text.getBytes(BYTES);
    }
}

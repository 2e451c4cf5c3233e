package com.dortelix.sdk.dlna;

import java.nio.charset.Charset;

/** Base64 over java.util.Base64; decode accepts line breaks (the profiles come wrapped). */
public final class Base64Codec {
    private Base64Codec() {}

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text.getBytes(Charset.forName("US-ASCII")));
    }
}

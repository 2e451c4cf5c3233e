package com.dortelix.sdk.dlna;

import java.util.List;
import java.util.Locale;

/** The headers of an SSDP message; a received message's names are kept in upper case. */
public class UpnpHeaders extends HeaderMap {

    /** The headers of a received message: the "NAME: value" lines after its start line. */
    public static UpnpHeaders parse(String message) {
        UpnpHeaders headers = new UpnpHeaders();
        String[] lines = message.split("\r?\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.add(lines[i].substring(0, colon).trim().toUpperCase(Locale.US), lines[i].substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** The first value of that header, or null. */
    public String first(String name) {
        List<String> values = get(name);
        return values == null ? null : values.get(0);
    }
}

package com.dortelix.sdk.dlna;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** HTTP headers by name, each with its values in the order added. */
public class HeaderMap extends LinkedHashMap<String, List<String>> {
    public void add(String name, String value) {
        List<String> values = get(name);
        if (values == null) {
            values = new ArrayList<String>();
            put(name, values);
        }
        values.add(value);
    }
}

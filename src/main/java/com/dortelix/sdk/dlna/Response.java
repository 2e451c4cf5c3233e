package com.dortelix.sdk.dlna;

import java.util.HashMap;
import java.util.Map;

/** The out arguments of a SOAP action's answer, by name. */
public class Response {
    public final Map<String, String> values = new HashMap<String, String>();

    public String get(String name) {
        return values.get(name);
    }
}

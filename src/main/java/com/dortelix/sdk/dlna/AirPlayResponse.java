/*
 * Parses an HTTP-style response head into a status code, reason phrase and header map. When the
 * Content-Type header is text/parameters, the body's lines become name/value parameters.
 */
package com.dortelix.sdk.dlna;

import java.util.HashMap;

public final class AirPlayResponse {
    private java.util.Map<String, String> headers = new HashMap<>();
    java.util.Map<String, String> parameters = new HashMap<>();
    int statusCode = 200;
    String reasonPhrase;

    public AirPlayResponse() {
    }

    public AirPlayResponse(String headString, String body) {
        String[] lines = headString.split("\n");
        // The limit of 3 keeps a reason phrase with spaces whole, so "RTSP/1.0 453 Not Enough
        // Bandwidth" gives code 453 and reason "Not Enough Bandwidth".
        String[] status = lines[0].split(" ", 3);
        statusCode = Integer.parseInt(status[1]);
        reasonPhrase = status[2];
        for (int i = 1; i < lines.length; i++) {
            // Only the first colon splits, so a value such as "0:30" survives. Every line after
            // the status line must contain a colon.
            String[] line = lines[i].split(":", 2);
            headers.put(line[0], line[1].trim());
        }
        if (body != null && "text/parameters".equalsIgnoreCase(headers.get("Content-Type"))) {
            String[] parameters = body.split("\n");
            for (String parameter : parameters) {
                String[] line = parameter.split(":", 2);
                this.parameters.put(line[0], line[1].trim());
            }
        }
    }
}

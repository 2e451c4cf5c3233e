/*
 * Builds the start line of an SSDP response from a status code and a status message.
 */
package com.dortelix.sdk.dlna;

/** An SSDP response start line, e.g. "HTTP/1.1 200 OK". */
public class UpnpResponse extends UpnpOperation {
    public final int statusCode;
    public final String statusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    @Override
    public String getStartLine() {
        // The minor version comes from the inherited field, so setting httpMinorVersion to 0 with
        // code 200 and "OK" gives "HTTP/1.0 200 OK".
        return "HTTP/1." + httpMinorVersion + " " + statusCode + " " + statusMessage;
    }
}

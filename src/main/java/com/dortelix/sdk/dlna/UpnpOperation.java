package com.dortelix.sdk.dlna;

/** The first line of an HTTP-over-UDP (SSDP) message. */
public abstract class UpnpOperation {
    public int httpMinorVersion = 1;

    /** The start line, without its line end. */
    public abstract String getStartLine();
}

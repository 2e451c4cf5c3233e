package com.dortelix.sdk.dlna;

/** The headers of an SSDP message. */
public class UpnpHeaders extends HeaderMap {
}

package com.dortelix.sdk.dlna;

/** Thrown by XmlUtils.parseXml when a document cannot be parsed. */
public class XmlParseException extends Exception {
    public XmlParseException(Throwable cause) {
        super(cause);
    }
}

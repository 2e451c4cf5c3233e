package com.dortelix.sdk.dlna;

/** Thrown when a text value cannot be converted to its type. */
public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }
}

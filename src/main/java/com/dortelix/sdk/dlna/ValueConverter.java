package com.dortelix.sdk.dlna;

/** Converts the text of a value (for example from a description) to its Java value. */
public abstract class ValueConverter {
    public abstract Object parse(String s) throws ConversionException;
}

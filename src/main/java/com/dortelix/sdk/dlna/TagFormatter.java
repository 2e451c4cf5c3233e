/*
 * Renders only the tag, returned unchanged, and ignores the other record fields.
 */
package com.dortelix.sdk.dlna;

public final class TagFormatter implements LogFormatter {
    @Override
    public final String format(String tag, String message, long timestamp, LogLevel logLevel, Object value, Throwable error) {
        return tag;
    }
}

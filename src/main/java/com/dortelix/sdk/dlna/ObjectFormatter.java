/*
 * Renders only the attached value through toString, or an empty string when it is null.
 */
package com.dortelix.sdk.dlna;

public final class ObjectFormatter implements LogFormatter {
    @Override
    public final String format(String tag, String message, long timestamp, LogLevel logLevel, Object value, Throwable error) {
        return value != null ? value.toString() : "";
    }
}

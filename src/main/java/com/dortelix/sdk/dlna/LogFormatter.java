/*
 * Contract that turns one log record's fields into a single string.
 */
package com.dortelix.sdk.dlna;

public interface LogFormatter {
    String format(String tag, String message, long timestamp, LogLevel logLevel, Object value, Throwable error);
}

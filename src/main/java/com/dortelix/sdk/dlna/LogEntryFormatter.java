/*
 * Contract for rendering one log record's fields as a single string.
 */
package com.dortelix.sdk.dlna;

public interface LogEntryFormatter {
    String formatRecord(String tag, String message, long timestamp, LogLevel logLevel, Object value, Throwable error);
}

/*
 * Renders the name of the thread that calls format and ignores the record fields.
 */
package com.dortelix.sdk.dlna;

public final class ThreadNameFormatter implements LogFormatter {
    @Override
    public final String format(String tag, String message, long timestamp, LogLevel logLevel, Object value, Throwable error) {
        return Thread.currentThread().getName();
    }
}

package com.dortelix.sdk.dlna;

import java.io.IOException;

/** An appender: writes the records a Logger hands it, through its formatter, once enabled. */
public abstract class LogAppender {
    protected boolean enabled = false;
    protected LogFormatter formatter = null;

    public abstract void log(String tag, String message, long timestamp, LogLevel level, Object value, Throwable error);

    public abstract void enable() throws IOException;

    public void setFormatter(LogFormatter formatter) {
        this.formatter = formatter;
    }
}

package com.dortelix.sdk.dlna;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** File appender: writes each formatted record as one line to fileName in the given folder. */
public final class FileAppender extends LogAppender {
    public String fileName = "ZappoTV.log";
    public boolean append = true;
    private final String folder;
    private Writer out;

    public FileAppender(String folder) {
        this.folder = folder;
    }

    @Override
    public synchronized void enable() throws IOException {
        if (folder == null) {
            throw new IOException("no log folder");
        }
        out = new FileWriter(new File(folder, fileName), append);
        enabled = true;
    }

    @Override
    public synchronized void log(String tag, String message, long timestamp, LogLevel level, Object value, Throwable error) {
        if (!enabled || formatter == null) {
            return;
        }
        try {
            out.write(formatter.format(tag, message, timestamp, level, value, error) + "\n");
            if (error != null) {
                out.write(NetUtils.getStackTraceString(error) + "\n");
            }
            out.flush();
        } catch (IOException e) {
            // a full or closed log file does not stop the caller
        }
    }
}

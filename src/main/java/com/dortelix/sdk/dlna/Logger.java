/*
 * Named loggers filter records by level and pass the survivors to one appender list that every
 * logger shares. A record passes when its level is not OFF and its ordinal is no greater than the
 * effective level's, which comes from the logger itself, then its parent chain, then INFO. An
 * appender joins the list only after its enable call succeeds, and the copy-on-write list lets log
 * iterate while appenders are being added.
 */
package com.dortelix.sdk.dlna;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A named logger: passes records at or above its level to every appender added with addAppender. */
public final class Logger {
    /**
     * Static, so an appender added once receives records from every logger, and copy-on-write
     * keeps iteration in log unaffected by concurrent adds.
     */
    private static final List<LogAppender> appenders = new CopyOnWriteArrayList<LogAppender>();
    private final String name;
    private final Logger parent;
    private LogLevel level = null;

    Logger(String name, Logger parent) {
        this.name = name;
        this.parent = parent;
    }

    public static int getHandlerCount() {
        return appenders.size();
    }

    /** An appender that cannot be enabled (for example, no log folder) is not added. */
    public static void addAppender(LogAppender appender) {
        try {
            appender.enable();
            appenders.add(appender);
        } catch (IOException e) {
            // logging stays off for this appender
        }
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    /** The own level, else the parent's, else INFO. */
    public LogLevel getLevel() {
        return level != null ? level : parent != null ? parent.getLevel() : LogLevel.INFO;
    }

    public void log(LogLevel level, Object message, Throwable error) {
        // Lower ordinal means more severe: with effective level WARN (3), ERROR (2) passes and
        // DEBUG (5) is dropped. A null level throws NullPointerException at the ordinal call.
        if (level == LogLevel.OFF || level.ordinal() > getLevel().ordinal()) {
            return;
        }
        // One timestamp per record, so all appenders see the same time.
        long now = System.currentTimeMillis();
        for (LogAppender appender : appenders) {
            // The message goes out both as text and as the original object; a null message becomes
            // the text "null".
            appender.log(name, String.valueOf(message), now, level, message, error);
        }
    }

    public void log(LogLevel level, Object message) { log(level, message, null); }
    public void log(Object message) { log(LogLevel.INFO, message, null); }
    public void debug(Object message) { log(LogLevel.DEBUG, message, null); }
    public void debug(Object message, Throwable error) { log(LogLevel.DEBUG, message, error); }
    public void info(Object message) { log(LogLevel.INFO, message, null); }
    public void warn(Object message) { log(LogLevel.WARN, message, null); }
    public void warn(Object message, Throwable error) { log(LogLevel.WARN, message, error); }
    public void warning(Object message) { log(LogLevel.WARN, message, null); }
    public void error(Object message) { log(LogLevel.ERROR, message, null); }
    public void error(Object message, Throwable error) { log(LogLevel.ERROR, message, error); }
}

/*
 * Compiles a log layout pattern once into an ordered list of literal strings and sub-formatters,
 * then formats each record by concatenating their outputs in that order. setPattern must run
 * before format; until then format returns an empty string.
 */
package com.dortelix.sdk.dlna;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout from a pattern: %d{FORMAT} time (TimestampFormatter), %P level, %c tag, %m message,
 * %T thread name; any other text is copied.
 */
public final class PatternFormatter implements LogFormatter {
    /**
     * Mixes String literals and LogFormatter instances in pattern order; format tells them apart
     * with instanceof.
     */
    private final List<Object> parts = new ArrayList<Object>();

    public void setPattern(String pattern) {
        parts.clear();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A lone % at the very end of the pattern is kept as literal text.
            if (c != '%' || i + 1 == pattern.length()) {
                text.append(c);
                continue;
            }
            // Pre-increment consumes the conversion letter so the loop resumes after it.
            char kind = pattern.charAt(++i);
            LogFormatter part = null;
            if (kind == 'd') {
                TimestampFormatter time = new TimestampFormatter();
                // The search starts at the letter, and the check below also requires '{' right
                // after d. Example: "%d{HH:mm} %m" sets format "HH:mm" and moves i onto the '}'; a
                // bare "%d" keeps the TimestampFormatter's own format.
                int end = pattern.indexOf('}', i);
                if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '{' && end > 0) {
                    time.setFormat(pattern.substring(i + 2, end));
                    i = end;
                }
                part = time;
            } else if (kind == 'P') {
                part = new LevelFormatter();
            } else if (kind == 'c') {
                part = new TagFormatter();
            } else if (kind == 'm') {
                part = new ObjectFormatter();
            } else if (kind == 'T') {
                part = new ThreadNameFormatter();
            }
            // Unknown letters are copied verbatim, so "%x" stays "%x".
            if (part == null) {
                text.append('%').append(kind);
                continue;
            }
            // Flushes pending literal text first so it keeps its place before the formatter.
            if (text.length() > 0) {
                parts.add(text.toString());
                text.setLength(0);
            }
            parts.add(part);
        }
        if (text.length() > 0) {
            parts.add(text.toString());
        }
    }

    @Override
    public String format(String tag, String message, long timestamp, LogLevel logLevel, Object value, Throwable error) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            line.append(part instanceof LogFormatter
                    ? ((LogFormatter) part).format(tag, message, timestamp, logLevel, value, error) : part);
        }
        return line.toString();
    }
}

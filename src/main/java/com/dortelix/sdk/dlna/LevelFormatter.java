/*
 * Renders a log record as only its level's name, or an empty string when the level is null.
 */
package com.dortelix.sdk.dlna;

public final class LevelFormatter implements LogFormatter
{
  @Override
  public final String format(String tag, String message, long timestamp, LogLevel logLevel, Object value, Throwable error)
  {
    return logLevel != null ? logLevel.toString() : "";
  }
}

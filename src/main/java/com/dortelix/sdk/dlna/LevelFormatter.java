package com.dortelix.sdk.dlna;

public final class LevelFormatter implements LogFormatter
{
  @Override
  public final String format(String paramString1, String paramString2, long paramLong, LogLevel paramLogLevel, Object paramObject, Throwable paramThrowable)
  {
    return paramLogLevel != null ? paramLogLevel.toString() : "";
  }
}

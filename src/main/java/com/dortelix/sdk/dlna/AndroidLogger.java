/*
 * Sends formatted log records to Android's Log once enable() has set the inherited enabled flag
 * and a formatter is present.
 */
package com.dortelix.sdk.dlna;

import android.util.Log;

import java.io.IOException;

public final class AndroidLogger extends LogAppender
{
  @Override
  public final void log(String tag, String message, long timestamp, LogLevel level, Object value, Throwable error)
  {
    if (this.enabled)
      if (this.formatter != null) {
        // Ordinals 1 and 2 go to Log.e, 3 to Log.w, 4 to Log.i, 5 and 6 to Log.d; any other
        // ordinal, including 0, is dropped silently.
        switch (level.ordinal()) {
          case 1:
          case 2:  Log.e(tag, this.formatter.format(tag, message, timestamp, level, value, error)); break;
          case 3:  Log.w(tag, this.formatter.format(tag, message, timestamp, level, value, error)); break;
          case 4:  Log.i(tag, this.formatter.format(tag, message, timestamp, level, value, error)); break;
          case 5:
          case 6:  Log.d(tag, this.formatter.format(tag, message, timestamp, level, value, error)); break;
        }
      }
  }

  @Override
  public final void enable()
    throws IOException
  {
    this.enabled = true;
  }
}

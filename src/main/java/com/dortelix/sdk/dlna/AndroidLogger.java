package com.dortelix.sdk.dlna;

import android.util.Log;

import java.io.IOException;

public final class AndroidLogger extends LogAppender
{
  @Override
  public final void log(String paramString1, String paramString2, long paramLong, LogLevel paramLogLevel, Object paramObject, Throwable paramThrowable)
  {
    if (this.enabled)
      if (this.formatter != null) {
        // Ordinals 1-2 go to error, 3 to warn, 4 to info and 5-6 to debug. Other ordinals are not
        // logged. A null level throws.
        switch (paramLogLevel.ordinal()) {
          case 1:
          case 2:  Log.e(paramString1, this.formatter.format(paramString1, paramString2, paramLong, paramLogLevel, paramObject, paramThrowable)); break;
          case 3:  Log.w(paramString1, this.formatter.format(paramString1, paramString2, paramLong, paramLogLevel, paramObject, paramThrowable)); break;
          case 4:  Log.i(paramString1, this.formatter.format(paramString1, paramString2, paramLong, paramLogLevel, paramObject, paramThrowable)); break;
          case 5:
          case 6:  Log.d(paramString1, this.formatter.format(paramString1, paramString2, paramLong, paramLogLevel, paramObject, paramThrowable)); break;
        }
      }
  }

  /**
   * The throws clause follows the base signature; this body never throws.
   */
  @Override
  public final void enable()
    throws IOException
  {
    this.enabled = true;
  }
}

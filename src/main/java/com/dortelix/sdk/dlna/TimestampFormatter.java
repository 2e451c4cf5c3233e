/*
 * Builds the timestamp prefix for log lines from the current clock in GMT, in one of three layouts
 * picked by setFormat: time only, day month-name year plus time, or year-month-day plus time. All
 * three share formatTime for the hour-to-millisecond part and reuse one Calendar held by the
 * instance.
 */
package com.dortelix.sdk.dlna;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimestampFormatter implements LogFormatter
{
  private static String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
  private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
  /**
   * 1 is ABSOLUTE, 2 DATE, 3 ISO8601; ABSOLUTE is the default.
   */
  private int format = 1;

  /**
   * timestamp is ignored; the timestamp is always the current time. For example, ABSOLUTE gives
   * "14:05:09,250".
   */
  @Override
  public final String format(String tag, String message, long timestamp, LogLevel logLevel, Object value, Throwable error)
  {
    long l = System.currentTimeMillis();
    StringBuffer localStringBuffer;
    switch (this.format) {
     case 2: {
      this.calendar.setTime(new Date(l));
      localStringBuffer = new StringBuffer();
      int j = this.calendar.get(Calendar.DAY_OF_MONTH);
      if (j < 10)
          localStringBuffer.append('0');
      localStringBuffer.append(j).append(' ');
      int k = this.calendar.get(Calendar.MONTH);
      // Calendar.MONTH is zero-based, so it indexes MONTHS directly; the result looks like "dd MON
      // yyyy HH:mm:ss,SSS".
      localStringBuffer.append(MONTHS[k]).append(' ');
      localStringBuffer.append(this.calendar.get(Calendar.YEAR)).append(' ');
      return localStringBuffer.append(formatTime(l)).toString();
     }
     case 3: {
       this.calendar.setTime(new Date(l));
       localStringBuffer = new StringBuffer();
       localStringBuffer.append(this.calendar.get(Calendar.YEAR));
       localStringBuffer.append('-');
       // Adding 1 turns the zero-based month into the usual 1 to 12, then it is padded to two
       // digits.
       int i = 1 + this.calendar.get(Calendar.MONTH);
       if (i < 10)
           localStringBuffer.append('0');
       localStringBuffer.append(i);
       localStringBuffer.append('-');
       int j = this.calendar.get(Calendar.DAY_OF_MONTH);
       if (j < 10)
           localStringBuffer.append('0');
       localStringBuffer.append(j).append(' ');
       localStringBuffer.append(formatTime(l));
       return localStringBuffer.toString();
     }
    // setFormat never stores other values, so this branch and case 1, which falls through to the
    // return below, both give time only.
    default:
       return formatTime(System.currentTimeMillis());
     case 1:
    }
    return formatTime(l);
  }

  public final void setFormat(String paramString)
  {
    // Unrecognised names leave the current format unchanged.
    if (paramString.equals("ABSOLUTE"))
      this.format = 1;
    else if (paramString.equals("DATE"))
      this.format = 2;
    else if (paramString.equals("ISO8601"))
      this.format = 3;
  }

  private String formatTime(long paramLong)
  {
    // Resets the shared calendar to paramLong; callers that already set it to the same instant are
    // unaffected.
    this.calendar.setTime(new Date(paramLong));
    long l1 = this.calendar.get(Calendar.HOUR_OF_DAY);
    StringBuffer localStringBuffer = new StringBuffer();
    if (l1 < 10) {
      localStringBuffer.append('0');
    }
    localStringBuffer.append(l1);
    localStringBuffer.append(':');

    long l2 = this.calendar.get(Calendar.MINUTE);
    if (l2 < 10) {
      localStringBuffer.append('0');
    }
    localStringBuffer.append(l2);
    localStringBuffer.append(':');

    long l3 = this.calendar.get(Calendar.SECOND);
    if (l3 < 10) {
      localStringBuffer.append('0');
    }
    localStringBuffer.append(l3);
    localStringBuffer.append(',');
    long l4;

    l4 = this.calendar.get(Calendar.MILLISECOND);
    // Milliseconds pad to three digits: 5 gives "005", 42 gives "042", 250 stays "250".
    if (l4 < 100) {
      localStringBuffer.append('0');
    }
    if (l4 < 10) {
      localStringBuffer.append('0');
    }
    localStringBuffer.append(l4);
    return localStringBuffer.toString();
  }
}

/*
 * Converts server timestamp strings into Date objects and turns Dates and second counts into
 * display text. Each parse builds a new SimpleDateFormat, which avoids sharing that
 * non-thread-safe class. The parsers differ in pattern and time zone. Any parse failure, including
 * null input, falls back to the current time, so callers never get null. The Context overloads
 * parse with getDate, which reads the text as UTC, and then format it with Android's DateUtils in
 * the device's zone and locale.
 */
package com.dorsaria.cinematix.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Parses "yyyy-MM-dd kk:mm:ss" as UTC. The kk field is hour-of-day 1 to 24, so a 24 in that
     * position is accepted. A bad or null string returns now.
     */
    public static Date getDate(String d) {
        Date date = null;
        try {
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale
                    .ENGLISH);
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = isoFormat.parse(d);
        } catch (Exception e) {
            Log.d("AD", e.toString());
            date = new Date();
        }
        return date;
    }

    /**
     * Uses the same pattern as getDate but reads the text in the device's default time zone, so
     * the same string gives a different instant whenever that zone is not UTC.
     */
    public static Date getDateWithNoUTC(String d) {
        Date date = null;
        try {
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale
                    .ENGLISH);
            date = isoFormat.parse(d);
        } catch (Exception e) {
            Log.d("AD", e.toString());
            date = new Date();
        }
        return date;
    }

    /**
     * Splits the seconds into hours, minutes and seconds, each padded to two digits. For example,
     * 3725 gives 1 hour, a remainder of 125, then 2 minutes and 5 seconds, so the result is
     * "01:02:05". Hours are not wrapped, so 90000 gives "25:00:00".
     */
    public static String seconds2DurationString(int seconds) {
        int hours = seconds / 3600;
        String hourString = String.format("%02d", hours);
        seconds = seconds % 3600;
        String minutesString = String.format("%02d", seconds / 60);
        String secondsString = String.format("%02d", seconds % 60);
        return hourString + ":" + minutesString + ":" + secondsString;
    }

    /**
     * Parses a 12-hour text such as "01:30:00 PM" with an English AM/PM marker, in the zone from
     * Calendar.getInstance(). That zone is the default one, so it replaces the earlier setTimeZone
     * with the same zone.
     */
    public static Date getDateWithNoUTCWithContext(String d, Context c) {
        Date date = null;

        Log.i(null, "D : " + d);
        try {
            SimpleDateFormat isoFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale
                    .ENGLISH);

            isoFormat.setTimeZone(TimeZone.getDefault());

            Calendar cal = Calendar.getInstance();

            TimeZone tz = cal.getTimeZone();

            isoFormat.setTimeZone(tz);

            date = isoFormat.parse(d);
        } catch (Exception e) {
            Log.d("AD", e.toString());
            date = new Date();
        }
        return date;
    }

    /**
     * Reads the date in the default zone, so the result is local midnight of that day. Failure
     * returns the current time, not midnight.
     */
    public static Date getDateOnly(String d) {
        Date date = null;
        try {
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            date = isoFormat.parse(d);
        } catch (Exception e) {
            Log.d("AD", e.toString());
            date = new Date();
        }
        return date;
    }

    /**
     * Because getDate reads the text as UTC, the time is shown shifted into the device's zone.
     */
    public static String getTime(Context c, String d) {
        Date date = getDate(d);
        return DateUtils.formatDateTime(c, date.getTime(), DateUtils
                .FORMAT_SHOW_TIME);
    }

    public static String getDate(Context c, String d) {
        Date date = getDate(d);
        return DateUtils.formatDateTime(c, date.getTime(), DateUtils
                .FORMAT_SHOW_DATE);
    }

    /**
     * A null date gives an empty string instead of the current time, unlike the String overloads.
     */
    public static String getDate(Context c, Date date) {
        String theResult = "";
        if (date != null) {
            theResult = DateUtils.formatDateTime(c, date.getTime(), DateUtils
                    .FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        }
        return theResult;
    }

    public static String getDateTime(Context c, String d) {
        Date date = getDate(d);
        return DateUtils.formatDateTime(c, date
                        .getTime(),
                DateUtils
                        .FORMAT_SHOW_TIME | DateUtils
                        .FORMAT_SHOW_DATE);
    }

    /**
     * Shows an abbreviated month, the weekday, the date and the time together, in the device's
     * locale and zone.
     */
    public static String getDateTimeDay(Context c, String d) {
        Date date = getDate(d);
        return DateUtils.formatDateTime(c, date
                        .getTime(),
                DateUtils
                        .FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_SHOW_WEEKDAY |
                        DateUtils
                                .FORMAT_SHOW_TIME | DateUtils
                        .FORMAT_SHOW_DATE);
    }

    /**
     * Parses the 12-hour pattern as UTC and re-formats it as "MM/dd hh:mm a" in the default zone.
     * For example, "01:30:00 PM" in UTC shows as "03:30 PM" on a UTC+2 device. If parsing fails,
     * the result is an empty string rather than the current time.
     */
    public static String getDateTimeWithNoUTC(Context c, String d) {

        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale
                .ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date value = null;
        try {
            value = formatter.parse(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // No locale is given, so the AM/PM marker follows the device's default locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd hh:mm a");
        dateFormatter.setTimeZone(TimeZone.getDefault());

        // format the date into another format
        return value != null ? dateFormatter.format(value) : "";
    }

    /**
     * Calendar rolls over month and year boundaries, so adding 1 to the last day of a month lands
     * on the first day of the next.
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days); //minus number would decrement the days
        return cal.getTime();
    }
}

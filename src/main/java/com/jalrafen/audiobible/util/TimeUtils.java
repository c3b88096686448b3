/*
 * Formats times for display. Durations in seconds or milliseconds become clock-style strings such
 * as 1:02:05, millisecond durations become hours and minutes in words, and millisecond timestamps
 * become a fixed-pattern date or a time in the device's format. The millisecond variants truncate
 * to whole seconds or minutes before formatting.
 */
package com.jalrafen.audiobible.util;

import com.jalrafen.audiobible.app.BibleApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    private static final long SECONDS_IN_HOUR = 60 * 60;
    private static final long SECONDS_IN_MINUTE = 60;
    private static final long MILLIS_IN_SECOND = 1000;
    private static final long MILLIS_IN_MINUTE = SECONDS_IN_MINUTE * MILLIS_IN_SECOND;
    private static final long MILLIS_IN_HOUR = SECONDS_IN_HOUR * MILLIS_IN_SECOND;

    private TimeUtils() {

    }

    public static String secondsToDurationString(long seconds) {
        return secondsToDurationString(seconds, false);
    }

    public static String secondsToDurationString(long seconds, boolean leadingZero) {
        long hours = 0;
        // Repeated subtraction splits the total; for example, 3725 seconds becomes 1 hour, 2
        // minutes and 5 seconds, printed as 1:02:05, or as 01:02:05 with leadingZero.
        while (seconds >= SECONDS_IN_HOUR) {
            hours++;
            seconds -= SECONDS_IN_HOUR;
        }

        long minutes = 0;
        while (seconds >= SECONDS_IN_MINUTE) {
            minutes++;
            seconds -= SECONDS_IN_MINUTE;
        }

        String result = "";
        if (hours > 0) {
            if (leadingZero) {
                result = String.format(Locale.US, "%02d:%02d:%02d",
                        hours,
                        minutes,
                        seconds);
            } else {
                result = String.format(Locale.US, "%d:%02d:%02d",
                        hours,
                        minutes,
                        seconds);
            }
        } else {
            // Below an hour the hour field is omitted, so 65 seconds gives 1:05, or 01:05 with
            // leadingZero.
            if (leadingZero) {
                result = String.format(Locale.US, "%02d:%02d", minutes, seconds);
            } else {
                result = String.format(Locale.US, "%d:%02d", minutes, seconds);
            }
        }

        return result;
    }

    public static String millisToDurationString(long milliseconds) {
        return millisToDurationString(milliseconds, false);
    }

    public static String millisToDurationString(long milliseconds, boolean leadingZero) {
        // Integer division drops the leftover milliseconds, so 59999 ms shows as 0:59.
        long seconds = milliseconds / MILLIS_IN_SECOND;
        return secondsToDurationString(seconds, leadingZero);
    }

    public static String millisToLongDurationString(long millis) {
        String result;

        // For example, 5,400,000 ms gives 1 hour and 30 minutes, formatted as 1 hour, 30 minutes.
        // Seconds are dropped, and a whole number of hours omits the minute part.
        long hours = millis / MILLIS_IN_HOUR;
        long minutes = (millis - (hours * MILLIS_IN_HOUR)) / MILLIS_IN_MINUTE;

        if (hours == 0) {
            result = getStringForAmount(minutes, "minute");
        } else {
            result = getStringForAmount(hours, "hour");
            if (minutes > 0) {
                result += ", " + getStringForAmount(minutes, "minute");
            }
        }

        return result;
    }

    public static String millisToDateString(long millis) {

        // hh is the 12-hour field and the pattern has no AM/PM marker; the date is rendered in the
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        Date date = calendar.getTime();
        return sdf.format(date);
    }

    public static String millisToTimeString(long millis) {
        // Reading the value in UTC formats it as a time of day counted from midnight UTC. The
        // result uses the 12- or 24-hour format the user has chosen.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(millis);

        DateFormat format = android.text.format.DateFormat.getTimeFormat(BibleApplication.getContext());
        format.setTimeZone(calendar.getTimeZone());
        Date date = calendar.getTime();
        return format.format(date);
    }

    private static String getStringForAmount(long amount, String unitString) {
        String result = amount + " " + unitString;
        // Only amounts above 1 get the plural s, so 0 and 1 stay singular.
        if (amount > 1) {
            result += "s";
        }
        return result;
    }
}

/*
 * Static date and time helpers using the device's default time zone and locale. They give midnight
 * of today, format and parse timestamps with a caller-given SimpleDateFormat pattern, and render
 * second counts as clock text or minutes.
 */
package com.rennorel.android.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    /**
     * Milliseconds at 00:00 of today (local time).
     */
    public static long getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String getStringDateByTimestamp(long timestamp, String pattern) {
        // A new formatter is built per call, so no SimpleDateFormat instance, which is not
        // thread-safe, is ever shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * Parses a date string with the pattern; 0 when it cannot be parsed.
     */
    public static long stringDateToTimestamp(String date, String pattern) {
        if (date == null) {
            return 0;
        }
        try {
            Date d = new SimpleDateFormat(pattern, Locale.getDefault()).parse(date);
            return d == null ? 0 : d.getTime();
        } catch (ParseException e) {
            LogHelper.e("DateHelper", "stringDateToTimestamp " + date + " " + e.getMessage());
            return 0;
        }
    }

    /**
     * Seconds as "HH:mm:ss" (the time form ffmpeg takes).
     */
    public static String getTimeBySecond(long seconds) {
        // Hours are not capped at 24: 90061 s gives 25 h, 1 min and 1 s, so "25:01:01".
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Seconds as "mm:ss", e.g. 215 -> "03:35" (minutes may pass 59).
     */
    public static String transform(double seconds) {
        // Negative input becomes 0 and fractions are cut off, so 59.9 gives "00:59".
        long total = (long) Math.max(0, seconds);
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }

    /**
     * Seconds as whole minutes, a begun minute counting as one, e.g. 61 -> "2".
     */
    public static String transformTimeForMinutesUnit(long seconds) {
        if (seconds <= 0) {
            return "0";
        }
        // Adding 59 before the integer division rounds up: 60 gives 119 / 60 = 1, and 61 gives 120
        // / 60 = 2.
        return String.valueOf((seconds + 59) / 60);
    }
}

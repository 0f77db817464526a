/*
 * Formatting and parsing use Locale.CHINA and a new SimpleDateFormat per call, so no formatter
 * instance is shared between threads. Day differences use the default time zone through
 * Calendar.getInstance.
 */
package com.lantalin.secure.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * Null when the text does not start with the pattern.
     */
    public static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Calendar days from the day of {@code from} to the day of {@code to}: negative when to comes
     * first.
     */
    public static long getDiffersDay(Date from, Date to) {
        // Rounding absorbs days of 23 or 25 hours, since 23/24 rounds to 1. From 23:50 one day to
        // 00:10 the next gives 1, though only 20 minutes pass.
        return Math.round((startOfDay(to) - startOfDay(from)) / (24 * 60 * 60 * 1000d));
    }

    private static long startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}

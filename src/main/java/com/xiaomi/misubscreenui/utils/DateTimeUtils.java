/*
 * Small date helpers: they parse full and compact date strings and read single fields of the
 * current time in the default time zone.
 */
package com.xiaomi.misubscreenui.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
    public static Date parseDateTime(String text) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ParsePosition parsePosition = new ParsePosition(0);
        // The ParsePosition form returns null on malformed text instead of throwing, and it
        // ignores characters after the seconds.
        return simpleDateFormat.parse(text, parsePosition);
    }

    public static int getCurrentHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static int getCurrentYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(Calendar.YEAR);
    }

    public static int getCurrentMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH is zero-based, so January returns 0.
        return calendar.get(Calendar.MONTH);
    }

    public static int getCurrentDayOfMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static Date parseCompactDate(String text) {
        Date date;
        try {
            // Any parse failure falls back to the current date and time, so a caller cannot tell a
            // bad string from now. A valid eight-digit year-month-day string gives midnight of
            // that day.
            date = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).parse(text);
        } catch (Exception e) {
            date = new Date();
        }
        return date;
    }
}

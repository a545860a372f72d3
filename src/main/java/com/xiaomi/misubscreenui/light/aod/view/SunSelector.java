package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Picks which of the 24 time-of-day gradients shows now. Slot 6 starts at sunrise and slot 18 at
 * sunset; the day and the night are each split evenly into 12 slots between them.
 */
public class SunSelector {
    private static final int MINUTES_PER_DAY = 24 * 60;
    /** Sunrise and sunset in minutes after midnight; 06:00 and 18:00 until first computed. */
    private static int sSunRise = 6 * 60;
    private static int sSunSet = 18 * 60;

    private SunSelector() {
    }

    /**
     * Recomputes today's sunrise and sunset. The sub screen has no location, so this takes solar
     * noon at 12:00 (moved by daylight saving) and a 12-hour day that grows or shrinks by up to an
     * hour each side over the seasons.
     */
    public static synchronized void updateSunRiseTime(Context context) {
        Calendar now = Calendar.getInstance();
        TimeZone tz = now.getTimeZone();
        int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
        // Daylight saving moves solar noon later by its shift.
        int offsetMinutes = tz.getOffset(now.getTimeInMillis()) / 60000;
        int solarNoon = 12 * 60 + (offsetMinutes - tz.getRawOffset() / 60000);
        // Longest day near day 172 (northern summer), shortest near day 355.
        double season = Math.cos(2 * Math.PI * (dayOfYear - 172) / 365.0);
        int halfDay = (int) Math.round(6 * 60 + 60 * season);
        sSunRise = solarNoon - halfDay;
        sSunSet = solarNoon + halfDay;
    }

    /**
     * Index 0..23 into the 24-hour gradient list for the current time.
     */
    public static synchronized int getDrawableIndex() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int dayLength = sSunSet - sSunRise;
        int nightLength = MINUTES_PER_DAY - dayLength;
        int index;
        if (minute >= sSunRise && minute < sSunSet) {
            index = 6 + (minute - sSunRise) * 12 / dayLength;
        } else {
            int sinceSunSet = (minute - sSunSet + MINUTES_PER_DAY) % MINUTES_PER_DAY;
            index = 18 + sinceSunSet * 12 / nightLength;
        }
        return index % 24;
    }
}

package com.xiaomi.misubscreenui.light.aod.widget;

/**
 * The flag says whether the clock shows 24-hour time, matching IAodClock.updateTime.
 */
public interface ITimeUpdate {
    void handleUpdateTime(boolean is24HourFormat);
}

package com.xiaomi.misubscreenui.light.aod.widget;

/**
 * The flag says whether super save mode is active, matching IAodClock.updateTime.
 */
public interface ITimeUpdate {
    void handleUpdateTime(boolean isSuperSaveMode);
}

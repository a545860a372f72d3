/*
 * Clock contract for AOD layouts. Every method has a default that does nothing, and
 * getLayoutResource returns -1, so an implementer overrides only the steps it needs.
 */
package com.xiaomi.misubscreenui.light.aod.widget;

import android.view.View;

import java.util.TimeZone;

public interface IAodClock {

    default void bindView(View root) {
    }

    default void setTimeZone(TimeZone timeZone) {
    }

    default void updateTime(boolean is24HourFormat) {
    }

    default int getLayoutResource(StyleInfo styleInfo) {
        return -1;
    }

    default void update(StyleInfo styleInfo, int size) {
    }

    default void onInflateBatteryComplete() {
    }

    default void onInflateComplete() {

    }

    default void setClockMask(int clockColor, int maskResId) {

    }

    default void releaseDrawable() {

    }
}

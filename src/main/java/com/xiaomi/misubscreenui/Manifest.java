/*
 * Holds permission name strings as constants in a nested permission class, so other code can refer
 * to them by field instead of by literal text.
 */
package com.xiaomi.misubscreenui;

public final class Manifest {
    public static final class permission {
        public static final String FLOAT_STATE_CHANGED = "com.miui.voiceassist.intent.action.FLOAT_STATE_CHANGED";
        public static final String STATUS_BAR_SERVICE = "android.permission.STATUS_BAR_SERVICE";
        public static final String ACCESS_STATE = "com.miui.miplay.audio.ACCESS_STATE";
    }
}

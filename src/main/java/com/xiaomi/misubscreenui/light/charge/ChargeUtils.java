/*
 * Holds static charge state shared across callers: the latest battery status, two dismissal reason
 * strings, a wave delay value and a reposition flag set through its setter.
 */
package com.xiaomi.misubscreenui.light.charge;

import com.xiaomi.misubscreenui.light.aod.battery.BatteryStatus;

public class ChargeUtils {
    public static BatteryStatus sBatteryStatus;
    public static final String DISMISS_FOR_TIMEOUT = "dismiss_for_timeout";
    public static final String DISMISS_FOR_KEY_EVENT = "dismiss_for_key_event";
    // wave delay
    public static int WAVE_DELAY_TIME = 1000;

    private static boolean sNeedRepositionDevice;

    public static void setBatteryStatus(BatteryStatus bs) {
        sBatteryStatus = bs;
    }

    public static void setNeedRepositionDevice(boolean needRepositionDevice) {
        sNeedRepositionDevice = needRepositionDevice;
    }
}

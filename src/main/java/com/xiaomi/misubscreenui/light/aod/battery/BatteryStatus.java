/*
 * Holds one battery snapshot as plain public fields and answers questions about it: whether the
 * battery is plugged in and charging, which charge speed it has, and a short lower-case label for
 * each code. Status and plugged are compared with the BatteryManager codes, and wire state and
 * charge speed with BatteryController constants. The fields are public and can be changed after
 * construction.
 */
package com.xiaomi.misubscreenui.light.aod.battery;

import android.os.BatteryManager;

/**
 * Battery state as BatteryController tracks it: the values of the last battery broadcast plus the
 * wire state and charge speed worked out from them.
 */
public class BatteryStatus {
    public int status;
    public int plugged;
    public int level;
    public int wireState;
    public int chargeSpeed;
    public int chargeDeviceType;

    public BatteryStatus(int status, int plugged, int level, int wireState, int chargeSpeed, int chargeDeviceType) {
        this.status = status;
        this.plugged = plugged;
        this.level = level;
        this.wireState = wireState;
        this.chargeSpeed = chargeSpeed;
        this.chargeDeviceType = chargeDeviceType;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Only the three listed plug types count. 0 (unplugged) and any other or combined value give
     * false.
     */
    public static boolean isPluggedIn(int plugged) {
        return plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    public static boolean isChargingOrFull(int status) {
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Plugged in and charging or full.
     */
    public boolean isCharging() {
        // Both checks must pass, and a full battery counts. Plugged in but discharging gives
        // false, and so does a charging status with plugged 0.
        return isPluggedIn(plugged) && isChargingOrFull(status);
    }

    public boolean isUsbPluggedIn() {
        return plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * Each speed check is an exact match, so a super quick charge does not count as quick here.
     */
    public boolean isQuickCharge() {
        return chargeSpeed == BatteryController.QUICK;
    }

    public boolean isSuperQuickCharge() {
        return chargeSpeed == BatteryController.SUPER_QUICK;
    }

    public boolean isSuperSuperQuickCharge() {
        return chargeSpeed == BatteryController.SUPER_SUPER_QUICK;
    }

    /**
     * Codes not listed, BATTERY_STATUS_UNKNOWN among them, map to "unknown".
     */
    public String statusStr() {
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "discharging";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "not_charging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "full";
            default:
                return "unknown";
        }
    }

    /**
     * Any plug code other than the three, including 0, reads "unplugged".
     */
    public String pluggedStr() {
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                return "ac";
            case BatteryManager.BATTERY_PLUGGED_USB:
                return "usb";
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return "wireless";
            default:
                return "unplugged";
        }
    }

    /**
     * Any value other than the two BatteryController wire constants reads "none".
     */
    public String wireStateStr() {
        switch (wireState) {
            case BatteryController.WIRED:
                return "wired";
            case BatteryController.WIRELESS:
                return "wireless";
            default:
                return "none";
        }
    }

    /**
     * A speed that matches none of the three fast constants reads "normal".
     */
    public String chargeSpeedStr() {
        switch (chargeSpeed) {
            case BatteryController.QUICK:
                return "quick";
            case BatteryController.SUPER_QUICK:
                return "super_quick";
            case BatteryController.SUPER_SUPER_QUICK:
                return "super_super_quick";
            default:
                return "normal";
        }
    }
}

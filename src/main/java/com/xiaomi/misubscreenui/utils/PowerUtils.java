/*
 * Reads and writes power-saving and SOS settings, and asks two content providers to switch super
 * power mode. Missing setting values default to 0, so every boolean query reads false until its
 * key is set.
 */
package com.xiaomi.misubscreenui.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

public class PowerUtils {
    public static final String KEY_SETTINGS_SUPERSAVE_MODE = "power_supersave_mode_open";
    public static final String KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE = "subscreen_super_power_save_mode";
    public static final int KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE_OPEN = 1;
    public static final int KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE_CLOSE = 0;
    private static String KEY_MIUI_SOS_ENABLE = "key_miui_sos_enable";
    private static String KEY_MIUI_SOS_EMERGENCY_CONTACTS = "key_miui_sos_emergency_contacts";

    public static boolean isSuperSaveModeOnSOS(Context context) {
        return Settings.System.getInt(context.getContentResolver(), KEY_SETTINGS_SUPERSAVE_MODE, 0) != 0;
    }

    /**
     * Any nonzero value counts here, while isKeySubscreenSuperPowerSaveModeOpen needs exactly 1: a
     * stored 2 reads as on here and as closed there.
     */
    public static boolean isSuperSaveModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE, 0) != 0;
    }

    /**
     * Writing Settings.System needs the WRITE_SETTINGS permission. The value is stored as given
     * and is not limited to the OPEN and CLOSE constants.
     */
    public static void setKeySubscreenSuperPowerSaveMode(Context context, int value) {
        Settings.System.putInt(context.getContentResolver(), KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE, value);
    }

    public static boolean isKeySubscreenSuperPowerSaveModeOpen(Context context) {
        return Settings.System.getInt(context.getContentResolver(), KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE, 0) == KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE_OPEN;
    }

    public static void setSuperSaveMode(Context context, boolean state, boolean clickBySub) {
        ContentResolver resolver = context.getContentResolver();
        Bundle args = new Bundle();
        args.putBoolean("POWER_SUPERSAVE_MODE_OPEN", state);
        args.putBoolean("POWER_SUPERSAVE_MODE_FROMUSER", clickBySub);
        // The Bundle returned by the provider method is ignored, so the caller gets no
        // confirmation of the switch.
        resolver.call(Uri.parse("content://com.miui.powercenter.powersaver"), "changeSuperPowerMode", null, args);
    }

    public static void setTheme(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Bundle args = new Bundle();
        // Always sends false, whatever the current mode is.
        args.putBoolean("key_superpower_state", false);
        resolver.call(Uri.parse("content://com.android.thememanager.theme_provider"), "changeSuperPowerMode", null, args);
    }

    public static CharSequence getSosEmergencyContacts(Context context) {
        String contacts = Settings.Secure.getString(context.getContentResolver(), KEY_MIUI_SOS_EMERGENCY_CONTACTS);
        // An unset secure setting reads as null and is returned as an empty string.
        return contacts == null ? "" : contacts;
    }

    public static boolean isSosEnable(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), KEY_MIUI_SOS_ENABLE, 0) == 1;
    }
}

package com.miui.miplay.audio.service.utils;

/**
 * Reads system properties through the hidden android.os.SystemProperties.
 */
public final class SystemProperties {
    private SystemProperties() {
    }

    public static String getString(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }
}

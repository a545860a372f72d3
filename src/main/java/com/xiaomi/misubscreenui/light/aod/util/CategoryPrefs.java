/*
 * Wraps the multi-process MMKV store named by CATEGORY behind the SharedPreferences interface;
 * each getter and putter opens it through get(), so all of them read and write one store that
 * other processes can also see.
 */
package com.xiaomi.misubscreenui.light.aod.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;

/*
 * 基于多进程 MMKV 实例 "category" 的偏好存取
 */
public class CategoryPrefs {
    public static final String CATEGORY = "category";

    private CategoryPrefs() {
    }

    /**
     * MMKV itself implements SharedPreferences, so the instance is returned directly and puts are
     * committed with apply().
     */
    public static SharedPreferences get(Context applicationContext) {
        return MMKV.mmkvWithID(CATEGORY, MMKV.MULTI_PROCESS_MODE);
    }

    public static String getString(Context applicationContext, String key, String def) {
        return get(applicationContext).getString(key, def);
    }

    public static void putString(Context applicationContext, String key, String value) {
        get(applicationContext).edit().putString(key, value).apply();
    }

    public static int getInt(Context applicationContext, String key, int def) {
        return get(applicationContext).getInt(key, def);
    }

    public static void putInt(Context applicationContext, String key, int value) {
        get(applicationContext).edit().putInt(key, value).apply();
    }
}

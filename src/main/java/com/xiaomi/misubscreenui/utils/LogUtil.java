/*
 * Logging wrappers that tag each message with a fixed prefix plus the caller's simple class name,
 * such as "misubscreenui: LogUtil". d, v, w, i and e write only when DEBUG is true, while se
 * always writes through MiuiSlog.
 */
package com.xiaomi.misubscreenui.utils;

import android.util.Log;

import miui.log.MiuiSlog;

/**
 * Log utility class.
 */

public class LogUtil {
    private static final String TAG = "misubscreenui: ";
    /**
     * Defaults to false, and the gated methods write only once it is true.
     */
    private static boolean DEBUG;

    // DEBUG
    public static void d(Class<?> clazz, String msg) {
        if(DEBUG) {
            Log.d(TAG + clazz.getSimpleName(), msg);
        }
    }

    // Verbose
    public static void v(Class<?> clazz,String msg) {
        if(DEBUG) {
            Log.v(TAG + clazz.getSimpleName(), msg);
        }
    }

    // WARNING
    public static void w(Class<?> clazz, String msg) {
        if(DEBUG) {
            Log.w(TAG + clazz.getSimpleName(), msg);
        }
    }

    // INFO
    public static void i(Class<?> clazz, String msg) {
        if(DEBUG) {
            Log.i(TAG + clazz.getSimpleName(), msg);
        }
    }

    // ERROR
    public static void e(Class<?> clazz, String msg) {
        if(DEBUG) {
            Log.e(TAG + clazz.getSimpleName(), msg);
        }
    }

    // 始终通过MiuiSlog输出，不受DEBUG控制
    public static void se(Class<?> clazz, String msg) {
        // Unlike the other methods, this one ignores DEBUG and always logs at error level.
        MiuiSlog.e(TAG + clazz.getSimpleName(), msg);
    }
}

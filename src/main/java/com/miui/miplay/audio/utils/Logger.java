/*
 * Thin wrapper over android.util.Log in which only debug output can be switched off at runtime;
 * warnings, errors and i messages always log.
 */
package com.miui.miplay.audio.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Locale;

public class Logger {
    public static final String TAG = "MiPlayTrace";

    /**
     * Volatile so that a change made on one thread is seen by loggers on other threads; debug
     * output stays on until setDebuggable(false) is called.
     */
    private static volatile boolean sDebuggable = true;

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }

    public static void d(@NonNull String tag, @NonNull String msg) {
        if (sDebuggable) {
            Log.d(tag, msg);
        }
    }

    public static void w(@NonNull String tag, @NonNull String msg) {
        Log.w(tag, msg);
    }

    public static void d(@NonNull String tag, @NonNull String format, Object... args) {
        if (sDebuggable) {
            // Formatting happens inside the check, so disabled debug logging skips the
            // String.format cost.
            Log.d(tag, String.format(Locale.getDefault(), format, args));
        }
    }

    public static void i(@NonNull String tag, @NonNull String format, Object... args) {
        Log.d(tag, String.format(Locale.getDefault(), format, args));
    }

    public static void e(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
        Log.e(tag, msg + "\n" + Log.getStackTraceString(tr));
    }
}

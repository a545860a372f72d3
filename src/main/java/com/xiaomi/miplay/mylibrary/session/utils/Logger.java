/*
 * Static wrappers over android.util.Log, where debug and exception output are gated by a
 * process-wide flag that starts enabled, while warnings and info are always written.
 */
package com.xiaomi.miplay.mylibrary.session.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * 日志工具
 */
public class Logger {

    /**
     * Volatile so a change made on one thread is seen by loggers on other threads.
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

    public static void i(@NonNull String tag, @NonNull String msg) {
            Log.i(tag, msg);
    }

    public static void d(@NonNull String tag, @NonNull String format, Object... args) {
        if (sDebuggable) {
            // The string is only formatted when the flag is on, using the default locale.
            Log.d(tag, String.format(Locale.getDefault(), format, args));
        }
    }

    public static void e(@NonNull String tag, @NonNull String msg, @NonNull Throwable e) {
        if (sDebuggable) {
            // Exceptions are written at debug level, with the stack trace appended after a
            // newline.
            Log.d(tag, msg + '\n' + Log.getStackTraceString(e));
        }
    }
}

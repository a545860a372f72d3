/*
 * Lazily starts one HandlerThread named "BackgroundThread" and hands out a Handler on its looper.
 * Runnables given to post are queued on that single thread and run one at a time.
 */
package com.xiaomi.misubscreenui.light.aod;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One process-wide background thread for work kept off the UI thread.
 */
public final class BackgroundThread {
    private static Handler sHandler;

    private BackgroundThread() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one thread.
     */
    public static synchronized Handler getHandler() {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("BackgroundThread");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler;
    }

    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }
}

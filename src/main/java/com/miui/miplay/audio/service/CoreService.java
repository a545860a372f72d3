/*
 * Runs as an Android bound service that hands clients the binder of a MiPlayServiceAgent. The
 * agent wraps a MiPlayAudioService built in onCreate and is released in onDestroy. After every
 * client unbinds, a check posted to the main looper stops the service unless the agent reports
 * projection state 1. Start requests are accepted but not restarted after the process is killed.
 */
package com.miui.miplay.audio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.miui.miplay.audio.pusher.BuildConfig;
import com.miui.miplay.audio.utils.Logger;

public class CoreService extends Service {
    private static final String TAG = "CoreService";
    private static final String CLIENT_API_VERSION = "client_api_version";
    private MiPlayServiceAgent mService;
    /**
     * Handler bound to the main looper, so posted tasks run on the main thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        Logger.i(TAG, "CoreService onCreate");
        super.onCreate();
        Logger.i(TAG, "build time:" + BuildConfig.BUILD_TIME);
        Logger.i(TAG, "commit :" + BuildConfig.COMMIT);
        Logger.i(TAG, "versionCode:" + BuildConfig.VERSION_CODE);
        Logger.i(TAG, "versionName:" + BuildConfig.VERSION_NAME);

        // The agent is created once per service instance, and every bind returns the same binder
        // from it.
        mService = new MiPlayServiceAgent(new MiPlayAudioService(this));
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "CoreService onDestroy");
        // Releases the agent before the framework tears down the service.
        mService.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Falls back to -1 when the intent has no version extra. The value is only logged.
        int apiVersion = intent.getIntExtra(CLIENT_API_VERSION, -1);
        Logger.d(TAG, "clientVersion:" + apiVersion);
        Logger.d(TAG, "onBind...");
        return mService.asBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "onUnbind...");

        // The check is queued to run after onUnbind returns, so it reads the projection state at
        // that later moment.
        mMainHandler.post(()->{
            // keep running while a projection is active (state 1)
            if (mService.getProjectionState() != 1) {
                Logger.d(TAG, "stopSelf");
                stopSelf();
            }
        });

        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.d(TAG, "onRebind...");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // new start intents arrive.
        return START_NOT_STICKY;
    }
}

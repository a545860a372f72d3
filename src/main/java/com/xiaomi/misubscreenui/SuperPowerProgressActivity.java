/*
 * Shows a full-screen progress bar that fills from 0 to 100 in 20 ms steps (101 steps, about two
 * seconds). It then turns the main display off, posts SuperSaveModeEvent(true) on EventBus, may
 * switch the miui_keyguard secure setting from 2 to 1 after saving the old value, and finishes the
 * activity. onCreate installs the static myHandler before adding ProgressFragment. The fragment's
 * worker thread reaches closeScreen only after the countdown, then messages myHandler, which calls
 * finish on the main thread. Back presses are ignored, so the countdown cannot be left.
 */
package com.xiaomi.misubscreenui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.xiaomi.misubscreenui.light.aod.event.SuperSaveModeEvent;
import com.xiaomi.misubscreenui.manager.DeviceManager;
import com.xiaomi.misubscreenui.utils.SharedPreferenceUtils;
import com.xiaomi.misubscreenui.view.BaseFragment;

import java.lang.ref.WeakReference;

import miuix.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;

public class SuperPowerProgressActivity extends AppCompatActivity {

    /**
     * Static so the static nested fragment can reach it from its worker thread; each onCreate
     * replaces it with a handler that refers to the newest activity.
     */
    private static MyHandler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout inflates with the day-night theme whenever
        // the platform defines one.
        setDayNightThemeIfNeed(this);
        myHandler = new MyHandler(this);
        setContentView(R.layout.preference_activity);
        // On a recreate the fragment manager restores the existing fragment; adding another here
        // would start a second countdown thread.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.preference_container, new ProgressFragment())
                    .commit();
        }
    }

    public static class ProgressFragment extends BaseFragment {

        /**
         * Built while the fragment is constructed in onCreate on the main thread, so it posts to
         * the main looper, which is where the worker thread's progress updates must run.
         */
        private Handler handler = new Handler();
        private ProgressBar mProgressBar;
        private int pStatus;

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_superpower_progress, container, false);
            initView(view);
            return view;
        }

        private void initView(View view) {
            mProgressBar = view.findViewById(R.id.progress_bar);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs 101 iterations (pStatus 0 through 100), sleeping 20 ms each, so
                    // closeScreen follows roughly 2 s after the view is created. Each posted
                    // runnable reads pStatus when it runs on the main thread, not when it was
                    // posted.
                    while (pStatus <= 100) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setProgress(pStatus);
                            }
                        });
                        try {
                            // An interrupt only logs, and the loop goes on, so the countdown still
                            // completes.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        pStatus++;
                    }
                    closeScreen();
                }
            }).start();
        }

        private void closeScreen() {
            // mContext, unlike getContext(), stays set once a recreate has detached this fragment.
            DeviceManager.sInstance(mContext.getApplicationContext()).setMainDisplayOFF();
            EventBus.getDefault().post(new SuperSaveModeEvent(true));
            try {
                int keyguard = Settings.Secure.getInt(mContext.getContentResolver(), "miui_keyguard");
                if (keyguard == 2) {
                    // remember the previous keyguard mode before overriding it
                    SharedPreferenceUtils.setIntParams(mContext, "miui_keyguard", keyguard);
                    Settings.Secure.putInt(mContext.getContentResolver(), "miui_keyguard", 1);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // Sent after the try block, so the activity finishes even when the keyguard setting is
            // missing and getInt throws.
            myHandler.sendEmptyMessage(1);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }

    private static int getDayNightThemeRes(Context context) {
        // getIdentifier returns 0 when the miui Theme.DayNight style does not exist, which
        // setDayNightThemeIfNeed treats as no theme to apply.
        return context.getResources().getIdentifier("Theme.DayNight", "style", "miui");
    }

    public static void setDayNightThemeIfNeed(Activity activity) {
        int dayNight = getDayNightThemeRes(activity);
        if (dayNight > 0) {
            activity.setTheme(dayNight);
        }
    }

    /**
     * Every message finishes the weakly held activity, but only while it is still reachable.
     */
    public static class MyHandler extends Handler {

        private final WeakReference<SuperPowerProgressActivity> mAct;

        public MyHandler(SuperPowerProgressActivity act) {
            mAct = new WeakReference<SuperPowerProgressActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            // Read once into a local so the referent cannot be cleared between the null check and
            // finish.
            SuperPowerProgressActivity act = mAct.get();
            super.handleMessage(msg);
            if (act != null) {
                act.finish();
            }
        }
    }
}

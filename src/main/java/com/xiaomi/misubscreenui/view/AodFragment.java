/*
 * Shows one always-on-display clock in an AodContainerView, styled from AODSettings, with a
 * notification icon that follows NotificationEvent posts. onCreate registers for EventBus events,
 * gets the AlarmManager and restyles the host window. createView inflates once and fills the
 * container; onResume fills it again and starts a minute-aligned exact alarm. Each onAlarm redraws
 * the time and sets the next alarm, and onPause and onDestroy cancel it. mScheduled records
 * whether an alarm is pending, so none is set twice and a delivery after cancel is ignored.
 */
package com.xiaomi.misubscreenui.view;

import android.app.AlarmManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.AODSettings;
import com.xiaomi.misubscreenui.light.aod.event.ApplyStyleEvent;
import com.xiaomi.misubscreenui.light.aod.event.NotificationEvent;
import com.xiaomi.misubscreenui.light.aod.view.AodContainerView;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;
import com.xiaomi.misubscreenui.utils.LogUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AodFragment extends BaseFragment implements AlarmManager.OnAlarmListener {
    private static final String TAG = "AodFragment";
    private AodContainerView mClockContainer;
    private AlarmManager mAlarmManager;

    /**
     * Last notification state received by event; initData reapplies it so a freshly filled view
     * shows the same icon state.
     */
    private boolean isShowMsg;

    /**
     * True only between a successful setExact and either cancel() or the start of onAlarm.
     */
    private boolean mScheduled;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and the first fill happen once per instance; a later call with mRootView still
        // set returns the same view untouched.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.activity_aod, container, false);
            mClockContainer = mRootView.findViewById(R.id.clock_container);
            initData();
        }
        return mRootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Must be set before onResume, whose scheduleTimeTick uses it.
        mAlarmManager = getActivity().getSystemService(AlarmManager.class);
        initView();
        initWindowStyle();
    }

    private void initView() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored clock style on every resume, so a style saved while paused is shown.
        initData();
        scheduleTimeTick();
    }

    private void initData() {
        StyleInfo info = AODSettings.getClockStyleInfo(mContext);
        mClockContainer.update(info, 6);
        mClockContainer.handleUpdateTime(DateFormat.is24HourFormat(mContext));
        showNotificationIcon(isShowMsg);
    }

    public void showNotificationIcon(boolean isShow) {
        if (mClockContainer != null) {
            mClockContainer.showNotificationIcon(isShow);
        }
    }

    private void initWindowStyle() {
        Window window = getActivity().getWindow();
        // Clearing the translucent flags and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the
        // explicit bar colours below apply, while content is laid out under the status bar and
        // into short-edge cutouts.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);
        // ARGB values: fully transparent status bar and opaque black navigation bar.
        window.setStatusBarColor(0x00000000);
        window.setNavigationBarColor(0xff000000);
    }

    private void scheduleTimeTick() {
        if (mScheduled) {
            return;
        }

        // Example: at 10:15:42.300 the next minute is 10:16:00.000, so delta is 17,700 ms; at
        // exactly 10:15:00.000 it is 60,000 ms, never zero.
        long delta = roundToNextMinute(System.currentTimeMillis()) - System.currentTimeMillis();
        // The wall-clock gap is added to elapsed realtime, so the alarm fires after that duration
        // and wakes the device. new Handler() binds to the calling thread's looper, so onAlarm
        // runs on the thread that scheduled it.
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delta,
                TAG, this, new Handler());
        mScheduled = true;
        LogUtil.d(AodFragment.class, "AlarmTimeout schedule " + TAG + " in " + delta);
    }

    private void cancel() {
        if (mScheduled) {
            mAlarmManager.cancel(this);
            LogUtil.d(AodFragment.class, "AlarmTimeout cancel");

            mScheduled = false;
        }
    }

    /**
     * Zeroes seconds and milliseconds, then adds one minute; Calendar.add carries over hour and
     * day, so 23:59:30 becomes 00:00:00 of the next day.
     */
    private long roundToNextMinute(long timePoint) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(timePoint);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.MINUTE, 1);
        return c.getTimeInMillis();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancel();
    }

    @Override
    public void onAlarm() {
        // An alarm delivered after cancel() finds the flag cleared and does nothing.
        if (!mScheduled) {
            return;
        }
        // Cleared before rescheduling, otherwise the guard in scheduleTimeTick would return early
        // and the ticks would stop.
        mScheduled = false;
        mClockContainer.handleUpdateTime(DateFormat.is24HourFormat(mContext));
        scheduleTimeTick();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        cancel();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationEvent(NotificationEvent event) {
        // Stored as well as applied because the container may not exist yet; showNotificationIcon
        // skips a null container and initData applies the stored value later.
        isShowMsg = event.mIsShowNotification;
        showNotificationIcon(event.mIsShowNotification);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApplyStyleEvent(ApplyStyleEvent event) {
        mClockContainer.update(event.mStyleInfo, 6);
        mClockContainer.handleUpdateTime(DateFormat.is24HourFormat(mContext));
    }
}

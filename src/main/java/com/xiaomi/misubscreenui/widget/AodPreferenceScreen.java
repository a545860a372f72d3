/*
 * Shows a clock preview inside a preference row and keeps it current by re-arming a one-shot exact
 * alarm at each minute boundary. Binding finds the clock container and the alarm service, then
 * initData draws the configured clock style and schedules the first tick. Each onAlarm redraws the
 * time and schedules the next tick. The mScheduled flag is shared by scheduling, cancel and
 * onAlarm, so at most one alarm from this object is pending at a time.
 */
package com.xiaomi.misubscreenui.widget;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.AODSettings;
import com.xiaomi.misubscreenui.light.aod.view.AodContainerView;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Custom preferences for aod.
 * AodPreferenceScreen
 */
public class AodPreferenceScreen extends Preference implements
        AlarmManager.OnAlarmListener {

    private Context mContext;

    private AodContainerView mClockContainer;

    private boolean mScheduled;

    private AlarmManager mAlarmManager;

    public AodPreferenceScreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AodPreferenceScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor stores the context and sets the layouts that onBindViewHolder looks
     * up; the other constructors leave mContext null.
     */
    public AodPreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setLayoutResource(R.layout.preference_aod);
        setWidgetLayoutResource(R.layout.preference_widget_aod);
    }

    public AodPreferenceScreen(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        mClockContainer = view.findViewById(R.id.clock_container);
        ImageView wall = view.findViewById(R.id.aod_bg);
        mAlarmManager = mContext.getSystemService(AlarmManager.class);
        initData();
    }

    /**
     * Initialize data
     */
    public void initData() {
        StyleInfo clockStyle = AODSettings.getClockStyleInfo(mContext);
        // Nothing is drawn and no tick is scheduled when no clock style is configured or the
        // container was not found in the bound layout.
        if (clockStyle != null && mClockContainer != null) {
            int previewSize = 1;
            mClockContainer.update(clockStyle, previewSize);
            mClockContainer.handleUpdateTime(DateFormat.is24HourFormat(mContext));
            scheduleTimeTick();
        }
    }

    private void scheduleTimeTick() {
        if (mScheduled) {
            return;
        }
        // The next whole minute is found on the wall clock, but the alarm runs on the
        // elapsed-realtime clock, so only the delay carries over: at 10:15:42.300 the target is
        // 10:16:00.000 and the delay is 17,700 ms.
        long triggerAtMillis = roundToNextMinute(System.currentTimeMillis());
        long delay = triggerAtMillis - System.currentTimeMillis();
        // The Handler is created on the calling thread, so onAlarm runs on that thread's looper.
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                "AodPreferenceScreen", this, new Handler());
        mScheduled = true;
    }

    /**
     * Cancels the pending time tick alarm.
     */
    public void cancel() {
        if (mScheduled) {
            mAlarmManager.cancel(this);
            mScheduled = false;
        }
    }

    private long roundToNextMinute(long currentTimeInMillis) {
        Calendar next = GregorianCalendar.getInstance();
        next.setTimeInMillis(currentTimeInMillis);
        next.set(Calendar.MILLISECOND, 0);
        next.set(Calendar.SECOND, 0);
        // Clearing seconds and milliseconds before adding a minute gives the next boundary even at
        // an exact minute: 10:16:00.000 maps to 10:17:00.000, never to itself.
        next.add(Calendar.MINUTE, 1);
        return next.getTimeInMillis();

    }

    @Override
    public void onAlarm() {
        if (!mScheduled) {
            return;
        }
        // The flag is cleared before rescheduling; otherwise scheduleTimeTick would see it still
        // set and return without arming the next tick.
        mScheduled = false;
        mClockContainer.handleUpdateTime(DateFormat.is24HourFormat(mContext));
        scheduleTimeTick();
    }
}

/*
 * Manages up to three WidgetSwitcher toggles, for date and time, battery and notification. Each
 * toggle is inflated on demand from a ViewStub whose id sMap gives by widget type.
 * enableByStyleInfo inflates and shows the toggles the StyleInfo supports, hides the others, and
 * shows the group title whenever mWidgetMap holds any toggle. update sets checked states and
 * setCheckChangeListener attaches listeners, but both act only on toggles already in mWidgetMap,
 * so they take effect only after enableByStyleInfo.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WidgetSwitcherGroup extends LinearLayout {
    /**
     * Maps each widget type constant to the id of its ViewStub in the layout.
     */
    static SparseIntArray sMap = new SparseIntArray();
    /**
     * Inflated toggles keyed by widget type. An entry is added once and never removed, so a hidden
     * toggle stays in the map.
     */
    private SparseArray<WidgetSwitcher> mWidgetMap = new SparseArray<>();
    private TextView mTitle;
    private TextView mStepDesc;

    static {
        sMap.put(WidgetSwitcherGroup.WIDGET_DATE_TIME, R.id.date_and_time_widget_switcher);
        sMap.put(WidgetSwitcherGroup.WIDGET_BATTERY, R.id.battery_widget_switcher);
        sMap.put(WidgetSwitcherGroup.WIDGET_NOTIFICATION, R.id.notification_widget_switcher);
    }


    /**
     * Source-only marker with no members, used to flag int parameters that take the WIDGET_
     * constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WidgetType {
    }

    public static final int WIDGET_DATE_TIME = 1;

    public static final int WIDGET_BATTERY = 2;

    public static final int WIDGET_NOTIFICATION = 3;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(int widget, boolean isChecked);
    }

    public WidgetSwitcherGroup(Context context) {
        super(context);
    }

    public WidgetSwitcherGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = findViewById(R.id.group_title);
    }

    private void setCheckedByType(int type, boolean isChecked) {
        // Types that were never inflated are skipped.
        if (mWidgetMap.indexOfKey(type) >= 0) {
            mWidgetMap.get(type).setChecked(isChecked);
        }
    }

    private void inflateWidget(int widget) {
        // An inflated ViewStub replaces itself in the hierarchy, so a second lookup by the stub id
        // would not find it. The map check returns before that lookup.
        if (mWidgetMap.indexOfKey(widget) >= 0) {
            return;
        }
        WidgetSwitcher button = (WidgetSwitcher) ((ViewStub) findViewById(sMap.get(widget))).inflate();
        mWidgetMap.put(widget, button);
    }

    private void setWidgetVisible(int widget, boolean visible) {
        if (mWidgetMap.indexOfKey(widget) >= 0) {
            mWidgetMap.get(widget).setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public WidgetSwitcher getWidgetSwitcher(@WidgetType int widget) {
        // Returns null for a type that has not been inflated yet.
        return mWidgetMap.get(widget);
    }

    public void update(StyleInfo info) {
        setCheckedByType(WIDGET_DATE_TIME, info.isDateAndTimeSwitchOn());
        setCheckedByType(WIDGET_BATTERY, info.isBatterySwitchOn());
        setCheckedByType(WIDGET_NOTIFICATION, info.isNotificationSwitchOn());
    }

    public void enableByStyleInfo(StyleInfo styleInfo) {
        if (styleInfo == null) {
            return;
        }

        if (styleInfo.supportDateAndTime()) {
            inflateWidget(WIDGET_DATE_TIME);
            setWidgetVisible(WIDGET_DATE_TIME, true);
            // This call relies on inflateWidget above having put the switcher in the map.
            getWidgetSwitcher(WIDGET_DATE_TIME).setTitle(getResources().getString(R.string.component_date_time),
                    getResources().getDrawable(R.drawable.ic_date_and_time_btn));
        } else {
            // A type never inflated stays a stub, while one inflated for an earlier style is
            // hidden.
            setWidgetVisible(WIDGET_DATE_TIME, false);
        }
        if (styleInfo.supportBatteryIcon()) {
            inflateWidget(WIDGET_BATTERY);
            setWidgetVisible(WIDGET_BATTERY, true);
            getWidgetSwitcher(WIDGET_BATTERY).setTitle(getResources().getString(R.string.component_battery),
                    getResources().getDrawable(R.drawable.ic_battery_btn));
        } else {
            setWidgetVisible(WIDGET_BATTERY, false);
        }
        if (styleInfo.supportNotificationIcon()) {
            inflateWidget(WIDGET_NOTIFICATION);
            setWidgetVisible(WIDGET_NOTIFICATION, true);
            getWidgetSwitcher(WIDGET_NOTIFICATION).setTitle(getResources().getString(R.string.component_notification),
                    getResources().getDrawable(R.drawable.ic_notification_btn));
        } else {
            setWidgetVisible(WIDGET_NOTIFICATION, false);
        }

        // The map size also counts hidden toggles, so a toggle inflated for an earlier style keeps
        // the title visible even when no toggle is shown now.
        mTitle.setVisibility(mWidgetMap.size() > 0 ? VISIBLE : GONE);
    }

    public void setCheckChangeListener(OnCheckedChangeListener listener) {
        // Only toggles inflated so far get a listener. Toggles inflated later by enableByStyleInfo
        // get none unless this is called again.
        for (int i = 0, size = mWidgetMap.size(); i < size; i++) {
            WidgetSwitcher widget = mWidgetMap.valueAt(i);
            // Each lambda captures its own type, so a change reports which widget it came from.
            int type = mWidgetMap.keyAt(i);
            widget.setOnCheckedChangeListener((button, isChecked) -> {
                listener.onCheckedChanged(type, isChecked);
            });
        }
    }
}

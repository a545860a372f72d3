/*
 * Fills a horizontal layout with a time line and a date line for an AOD clock. The caller picks
 * the layout through getLayoutResource, hands the inflated root to bindView, and then calls
 * updateTime on each refresh. setTimeZone and update supply the zone and style used there. When
 * the style asks for colour change along time, each update reapplies a gradient mask to the
 * OneLineRelativeLayout and redraws it only if the mask drawable changed.
 */
package com.xiaomi.misubscreenui.light.aod.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.resource.AodDrawables;
import com.xiaomi.misubscreenui.light.aod.view.HorizontalClockView;
import com.xiaomi.misubscreenui.light.aod.view.OneLineRelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class HorizontalClock implements IAodClock {
    protected int mLayoutId;
    protected TextView mClockHorizontal;
    protected TextView mDateView;
    protected Calendar mCal;
    protected Context mContext;
    protected TimeZone mTimeZone;
    protected StyleInfo mStyleInfo;
    protected ViewGroup mGradientLayout;
    /**
     * Size passed to HorizontalClockView.init; when it equals CategoryConstants.THUMBNAIL,
     * setClockMask does nothing.
     */
    private int mSize;

    public HorizontalClock(int viewSize) {
        mSize = viewSize;
    }

    public int getLayoutResource(StyleInfo styleInfo) {
        mLayoutId = R.layout.aod_content_horizontal;
        return mLayoutId;
    }

    /**
     * Must run before updateTime, which uses the context and the text views found here; it also
     * hides the digital battery view.
     */
    public void bindView(View root) {
        mContext = root.getContext();
        HorizontalClockView clock = root.findViewById(R.id.clock);
        clock.init(mSize);
        mDateView = root.findViewById(R.id.date);
        mClockHorizontal = root.findViewById(R.id.clock_horizontal);
        mGradientLayout = (OneLineRelativeLayout) root.findViewById(R.id.gradient_layout);
        root.findViewById(R.id.aod_battery_digital).setVisibility(View.GONE);
    }

    public void updateTime(boolean is24HourFormat) {
        // A new Calendar each call, so both lines show the current instant.
        mCal = mTimeZone != null ? Calendar.getInstance(mTimeZone) : Calendar.getInstance();
        // The time pattern follows the 24-hour flag. The same formatter is then reused with the
        // date pattern. Both use the set zone, or the default zone if none is set.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                is24HourFormat ? mContext.getResources().getString(R.string.aod_dual_togother)
                        : mContext.getResources().getString(R.string.aod_signature_horizontal_12));
        dateFormat.setTimeZone(mCal.getTimeZone());
        mClockHorizontal.setText(dateFormat.format(mCal.getTime()));
        dateFormat.applyPattern(mContext.getResources().getString(R.string.aod_lock_screen_date));
        mDateView.setText(dateFormat.format(mCal.getTime()));
        if (mStyleInfo != null && mStyleInfo.isChangeColorAlongTime()
                && mGradientLayout instanceof OneLineRelativeLayout) {
            // The drawable reference is compared before and after setting the mask, so invalidate
            // runs only when setClockMask put in a different object.
            Drawable pre = ((OneLineRelativeLayout) mGradientLayout).getGradientOverlayDrawable();
            setClockMask(0, AodDrawables.get24GradientDrawableRes());
            if (pre != ((OneLineRelativeLayout) mGradientLayout).getGradientOverlayDrawable()) {
                mGradientLayout.invalidate();
            }
        }
    }

    public void setTimeZone(TimeZone tz) {
        mTimeZone = tz;
    }

    /**
     * Only the style is kept; size is not used.
     */
    public void update(StyleInfo styleInfo, int size) {
        mStyleInfo = styleInfo;
    }

    public void setClockMask(int clockColor, int maskResId) {
        // Thumbnails never get a mask; clockColor is not used here.
        if (mSize == CategoryConstants.THUMBNAIL) {
            return;
        }
        // Resource ids of zero or below leave the current mask in place.
        if (maskResId > 0 && mGradientLayout instanceof OneLineRelativeLayout) {
            ((OneLineRelativeLayout) mGradientLayout).setGradientOverlayDrawable(
                    AodDrawables.getDrawableForMask(mContext, maskResId));
        }
    }
}

/*
 * Runs a one-line AOD clock. It supplies the one-line layout, binds its views into the fields it
 * shares with HorizontalClock, and on each updateTime writes the formatted time into the
 * horizontal text view. bindView must run before update or updateTime, because it sets the context
 * and the views those methods use. When the style changes colour over time, the gradient overlay
 * on the relative layout is refreshed and redrawn only if it changed.
 */
package com.xiaomi.misubscreenui.light.aod.widget;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.resource.AodDrawables;
import com.xiaomi.misubscreenui.light.aod.view.OneLineRelativeLayout;
import com.xiaomi.misubscreenui.light.aod.view.OnelineClockView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OneLineClock extends HorizontalClock {
    private OneLineRelativeLayout mRelativeLayout;
    private OnelineClockView mClockView;
    private int mSize;
    private int mLayoutId;

    public OneLineClock(int size) {
        super(size);
        mSize = size;
    }

    @Override
    public int getLayoutResource(StyleInfo info) {
        mLayoutId = R.layout.aod_content_oneline;
        return mLayoutId;
    }

    @Override
    public void update(StyleInfo info, int size) {
        super.update(info, size);
        mClockView.update(info, size);
    }

    @Override
    public void bindView(View view) {
        mContext = view.getContext();
        mClockView = view.findViewById(R.id.clock);
        mClockView.setSize(mSize);
        mClockHorizontal = view.findViewById(R.id.clock_horizontal);
        // The same view is stored both in the shared gradient field and in the typed field that
        // setClockMask writes to.
        mGradientLayout = mRelativeLayout = view.findViewById(R.id.gradient_layout);
        view.findViewById(R.id.aod_battery_digital).setVisibility(View.GONE);
    }

    @Override
    public void updateTime(boolean is24HourFormat) {
        // The time uses the device's default time zone and locale, since neither the calendar nor
        // the formatter is given one.
        mCal = Calendar.getInstance();
        int formatId = is24HourFormat ? R.string.aod_dual_togother : R.string.aod_signature_12;
        String format = mContext.getResources().getString(formatId);
        SimpleDateFormat sf = new SimpleDateFormat(format);
        mClockHorizontal.setText(sf.format(mCal.getTime()));
        if (mStyleInfo != null && mStyleInfo.isChangeColorAlongTime() && mGradientLayout instanceof OneLineRelativeLayout) {
            // The overlay is read before and after setClockMask and compared by reference, so the
            // layout is invalidated only when a different drawable object was set.
            Drawable old = ((OneLineRelativeLayout) mGradientLayout).getGradientOverlayDrawable();
            setClockMask(0, AodDrawables.get24GradientDrawableRes());
            if (old != ((OneLineRelativeLayout) mGradientLayout).getGradientOverlayDrawable()) {
                mGradientLayout.invalidate();
            }
        }
    }

    @Override
    public void setClockMask(int clockColor, int resId) {
        // clockColor is ignored, and a resId of 0 or less leaves the current overlay in place.
        if (resId > 0 && mRelativeLayout instanceof OneLineRelativeLayout) {
            mRelativeLayout.setGradientOverlayDrawable(AodDrawables.getDrawableForMask(mContext, resId));
        }
    }
}

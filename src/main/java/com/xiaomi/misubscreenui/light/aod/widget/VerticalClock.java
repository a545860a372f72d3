/*
 * Shows the time as separate hour and minute text views in a vertical layout, reusing the date,
 * gradient and style fields inherited from HorizontalClock. bindView must run first, because it
 * captures the context and views that updateTime and setClockMask use. updateTime refreshes the
 * date, hour and minute from the current time. For styles whose color changes along the time, it
 * also reapplies the gradient mask and requests a redraw only when the overlay drawable changed.
 */
package com.xiaomi.misubscreenui.light.aod.widget;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.resource.AodDrawables;
import com.xiaomi.misubscreenui.light.aod.view.GradientLinearLayout;
import com.xiaomi.misubscreenui.light.aod.view.VerticalClockView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VerticalClock extends HorizontalClock {
    protected TextView mClockHourView;
    protected TextView mClockMinuteView;
    protected VerticalClockView mClockView;
    protected int mSize;

    public VerticalClock(int size) {
        super(size);
        mSize = size;
    }

    /**
     * Stores the layout id in the inherited field as well as returning it; the style argument is
     * not used.
     */
    @Override
    public int getLayoutResource(StyleInfo styleInfo) {
        mLayoutId = R.layout.aod_content_vertical;
        return mLayoutId;
    }

    /**
     * The layout must contain the clock and aod_battery_digital views, since both are used without
     * a null check; the digital battery readout is hidden in this layout.
     */
    @Override
    public void bindView(View aodContainer) {
        mContext = aodContainer.getContext();
        mClockView = aodContainer.findViewById(R.id.clock);
        mClockView.setSize(mSize, false);
        mClockHourView = aodContainer.findViewById(R.id.clock_hour);
        mClockMinuteView = aodContainer.findViewById(R.id.clock_minute);
        mDateView = aodContainer.findViewById(R.id.date);
        mClockHorizontal = aodContainer.findViewById(R.id.clock_horizontal);
        mGradientLayout = (GradientLinearLayout) aodContainer.findViewById(R.id.gradient_layout);
        aodContainer.findViewById(R.id.aod_battery_digital).setVisibility(View.GONE);
    }

    @Override
    public void updateTime(boolean is24Hour) {
        Calendar c = Calendar.getInstance();
        Date curDate = c.getTime();
        // The date pattern comes from a string resource, so the format follows the active
        // resources.
        String dateFormatPattern = mContext.getResources().getString(R.string.aod_lock_screen_date_v);
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
        final String date = dateFormat.format(curDate);
        // Sets the date only when it differs, so the same text is not set again on every call.
        if (!TextUtils.equals(mDateView.getText(), date)) {
            mDateView.setText(date);
        }

        if (mClockHourView != null) {
            // The same formatter is reused with the 24- or 12-hour pattern for the hour text.
            dateFormat.applyPattern(mContext.getResources()
                    .getString(is24Hour ? R.string.aod_hours_24 : R.string.aod_hours_12));
            mClockHourView.setText(dateFormat.format(curDate));
        }

        if (mClockMinuteView != null) {
            // Zero-pads to two digits; for example, minute 5 shows as 05.
            mClockMinuteView.setText(String.format("%02d", c.get(Calendar.MINUTE)));
        }

        if (mStyleInfo != null && mStyleInfo.isChangeColorAlongTime() && mGradientLayout instanceof GradientLinearLayout) {
            // Keeps the current overlay so that a redraw is requested only if setClockMask
            // replaced it; for the thumbnail size or a non-positive mask, setClockMask returns
            // early and the overlay is unchanged.
            Drawable d = ((GradientLinearLayout) mGradientLayout).getGradientOverlayDrawable();
            setClockMask(0, AodDrawables.get24GradientDrawableRes());
            if (d != ((GradientLinearLayout) mGradientLayout).getGradientOverlayDrawable()) {
                mGradientLayout.invalidate();
            }
        }
    }

    @Override
    public void setClockMask(int clockColor, int mask) {
        // size 4 draws no mask
        if (mSize == CategoryConstants.THUMBNAIL) {
            return;
        }
        // A mask of 0 or less means none, and a gradient layout of another type cannot take an
        // overlay; clockColor is not used here.
        if (mask <= 0 || !(mGradientLayout instanceof GradientLinearLayout)) {
            return;
        }

        ((GradientLinearLayout) mGradientLayout).setGradientOverlayDrawable(
                AodDrawables.getDrawableForMask(mContext, mask));
    }
}

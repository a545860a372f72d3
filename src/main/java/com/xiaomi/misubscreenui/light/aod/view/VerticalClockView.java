/*
 * Applies text styles and typefaces to a clock's hour, minute and date views. onFinishInflate
 * finds the gradient layout and loads the clock font from assets once. setSize must run after
 * that, because it looks up the child views and applies that font. The size value chooses between
 * sub-screen styles, which also reposition the minute view, and the default styles.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;

import java.util.Locale;

public class VerticalClockView extends RelativeLayout {

    public GradientLinearLayout mGradientLayout;
    private TextView mHourTextView;
    private TextView mMinuteTextView;
    private TextView mDateView;
    private Typeface mTypeface;
    private int mClockStyle;
    private int mDateStyle;
    private int mSize;

    public VerticalClockView(Context context) {
        super(context);
    }

    public VerticalClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mGradientLayout = findViewById(R.id.gradient_layout);

        mTypeface = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/BebasNeue-Book.otf");
    }

    public void setSize(int size, boolean updateStyle) {
        mSize = size;
        mHourTextView = findViewById(R.id.clock_hour);
        mMinuteTextView = findViewById(R.id.clock_minute);

        // On the sub-screen the minute view gets new LinearLayout params with a top margin and end
        // gravity, replacing the params from the layout file, and it keeps its font padding.
        if (size == CategoryConstants.SUB_SCREEN) {
            mClockStyle = R.style.Sub_Screen_Aod_widget_s;
            mDateStyle = R.style.Sub_Screen_Aod_date_s;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) getResources().getDimension(R.dimen.sub_screen_aod_clock_min_top_margin_hour);
            params.gravity = Gravity.END;
            mMinuteTextView.setLayoutParams(params);
            mMinuteTextView.setIncludeFontPadding(true);
        } else {
            mClockStyle = R.style.Aod_widget_s;
            mDateStyle = R.style.Aod_date_s;
        }

        // The text appearances are set before the typefaces below, so a font carried by the style
        // cannot replace the custom one.
        mHourTextView.setTextAppearance(mClockStyle);
        mMinuteTextView.setTextAppearance(mClockStyle);

        // Burmese (my-MM) keeps the default clock typeface
        Locale locale = getResources().getConfiguration().locale;
        if (!(locale.getLanguage().equals("my") && locale.getCountry().equals("MM"))) {
            mHourTextView.setTypeface(mTypeface);
            mMinuteTextView.setTypeface(mTypeface);
        }

        mDateView = findViewById(R.id.date);
        mDateView.setTextAppearance(mDateStyle);
        // The date uses this named medium family in every locale, including the one that skips the
        // clock font.
        Typeface destTypeface = Typeface.create("mipro-medium", Typeface.NORMAL);
        mDateView.setTypeface(destTypeface);
    }
}

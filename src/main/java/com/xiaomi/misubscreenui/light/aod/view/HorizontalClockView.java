/*
 * Styles a horizontal clock and a date inflated from layout, choosing text appearances by screen
 * size. onFinishInflate loads the clock typeface and finds the gradient layout. init(size) must
 * come after that, since it applies the typeface, looks up the clock, date and icon views and sets
 * their styles. For the sub screen size the clock also gets a fixed width and height from
 * dimensions; other sizes keep the layout's own params.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;

import java.util.Locale;

public class HorizontalClockView extends RelativeLayout {

    protected TextView mClockHorizontal;
    protected TextView mDateView;
    private int mClockStyle;
    private int mDateStyle;
    private int mHorizontalStyle;
    private int mDateMarginTop;
    private int mDateMarginBottom;
    private int mSize;
    private Typeface mClockTypeface;
    private FrameLayout mSignatureAodIcons;
    public OneLineRelativeLayout mGradientLayout;

    public HorizontalClockView(Context context) {
        super(context);
    }

    public HorizontalClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Loaded once per inflate from the app's assets and reused by init.
        mClockTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/MiClock-Light.otf");
        mGradientLayout = findViewById(R.id.gradient_layout);
    }

    public void init(int size) {
        mSize = size;
        mClockHorizontal = findViewById(R.id.clock_horizontal);
        mSignatureAodIcons = findViewById(R.id.icons_container);
        // Only this branch replaces the clock's layout params. The new RelativeLayout params carry
        // no rules, so rules set for the clock in the layout are not kept.
        if (size == CategoryConstants.SUB_SCREEN) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    (int) (getResources().getDimension(R.dimen.clock_horizontal_width)),
                    (int) (getResources().getDimension(R.dimen.clock_horizontal_height)));
            mClockHorizontal.setLayoutParams(lp);
            mClockStyle = R.style.Sub_Screen_Aod_widget_vertical;
            mDateStyle = R.style.Sub_Screen_Aod_date_s_horizontal;
            mHorizontalStyle = R.style.Sub_Screen_Aod_horizontal_s;
        } else {
            mClockStyle = R.style.Aod_widget_vertical;
            mDateStyle = R.style.Aod_date_s_horizontal;
            mHorizontalStyle = R.style.Aod_horizontal_s;
        }

        mClockHorizontal.setTextAppearance(mClockStyle);
        Locale locale = getResources().getConfiguration().locale;
        // The clock typeface is skipped only when the language is "my" and the country is "MM"
        // together. For example, language "my" with another country still gets it.
        if (!locale.getLanguage().equals("my") || !locale.getCountry().equals("MM")) {
            mClockHorizontal.setTypeface(mClockTypeface);
        }

        mDateView = findViewById(R.id.date);
        // The text appearance is applied before the typeface, so the typeface set below takes
        // precedence over any font in the style.
        mDateView.setTextAppearance(mDateStyle);
        // The date font is created by family name.
        Typeface typeface = Typeface.create("mipro-medium", Typeface.NORMAL);
        mDateView.setTypeface(typeface);
    }


}

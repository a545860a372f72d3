/*
 * Shows a horizontal row with a title, an optional subtitle and a sliding switch, bound to
 * children with fixed ids once inflated. Callers fill it through the three-argument init after
 * inflation, and that call hands the listener to the switch's perform-checked hook. setChecked and
 * setEnabled forward to the switch, so enabling the row also enables the switch.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;

import miuix.slidingwidget.widget.SlidingButton;

public class SlidingButtonWithMainSubTitle extends LinearLayout {
    private TextView mTitle;
    private TextView mSubTitle;
    private SlidingButton mSlidingButton;

    public SlidingButtonWithMainSubTitle(Context context) {
        this(context, null);
    }

    public SlidingButtonWithMainSubTitle(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SlidingButtonWithMainSubTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = findViewById(R.id.title);
        mSubTitle = findViewById(R.id.sub_title);
        mSlidingButton = findViewById(R.id.switch_button);
    }

    /**
     * Must follow onFinishInflate, since the child fields are null before it. An empty or null
     * subtitle sets that view to GONE, and a later call with text does not make it visible again.
     */
    public void init(String title, String subTitle, CompoundButton.OnCheckedChangeListener listener) {
        mTitle.setText(title);
        if (!TextUtils.isEmpty(subTitle)) {
            mSubTitle.setText(subTitle);
        } else {
            mSubTitle.setVisibility(GONE);
        }
        mSlidingButton.setOnPerformCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked) {
        mSlidingButton.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSlidingButton.setEnabled(enabled);
    }
}

/*
 * A FrameLayout that inflates a title and a sliding toggle into itself and forwards enabled state,
 * checked state and the change listener to the toggle. Both children are looked up in
 * onFinishInflate, which runs when this view is inflated from XML. Until then the fields are null,
 * so the other methods assume XML inflation has happened.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.xiaomi.misubscreenui.R;

import miuix.slidingwidget.widget.SlidingButton;

public class WidgetSwitcher extends FrameLayout {
    private TextView mTitle;
    private SlidingButton mBtn;


    public WidgetSwitcher(Context context) {
        this(context, null);
    }

    public WidgetSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_switcher_layout, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = findViewById(R.id.slide_btn_title);
        mBtn = findViewById(R.id.slide_btn);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mBtn.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        // A disabled title is drawn at 60% opacity, and an enabled one at full opacity.
        mTitle.setAlpha(enabled ? 1 : 0.6f);
    }

    public void setTitle(String title, Drawable iconDrawable) {
        // A null or empty title is shown as empty text.
        mTitle.setText(TextUtils.isEmpty(title) ? "" : title);
        // setCompoundDrawables draws nothing without bounds, so the icon is given its intrinsic
        // size before it is placed left of the text. iconDrawable must not be null.
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        mTitle.setCompoundDrawables(iconDrawable, null, null, null);
    }

    public void setOnCheckedChangeListener(@Nullable CompoundButton.OnCheckedChangeListener listener) {
        mBtn.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked) {
        mBtn.setChecked(checked);
    }

    public boolean isChecked() {
        return mBtn.isChecked();
    }
}

/*
 * Single-line text view that scrolls its text as an endless marquee. The marquee only runs while
 * the view counts as focused, so the view always reports itself focused and ignores focus-loss
 * events.
 */
package com.xiaomi.misubscreenui.light.widget.music;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class MarqueeTextView extends AppCompatTextView {

    public MarqueeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 跑马灯效果
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // 设置为单行显示
        setSingleLine();
        // 可获取焦点
        setFocusable(true);
        // 可获取焦点
        setFocusableInTouchMode(true);
        // 无限轮播
        setMarqueeRepeatLimit(-1);
        //模拟textview 始终处于焦点状态
        setFocusable(true);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losing focus is never passed on, so the marquee is not stopped.
        if (focused) {
            super.onFocusChanged(true, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Loss of window focus is dropped too, so scrolling is not halted by it.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(true);
        }
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}

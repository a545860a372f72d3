/*
 * Describes the linear time clock style, which has one stored flag, is_vertical, that picks
 * between a vertical and a horizontal layout. The flag drives the default color name, the clock
 * mask, the top margin, the clock object created and the preset comparison; other settings come
 * from StyleInfo. Gson fills the flag from JSON such as CategoryConstants.DEFAULT_PARAM.
 */
package com.xiaomi.misubscreenui.light.aod.category;

import static com.xiaomi.misubscreenui.light.aod.category.CategoryConstants.CATEGORY_LINEAR_TIMETEXT;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.resource.ColorPool;
import com.xiaomi.misubscreenui.light.aod.widget.HorizontalClock;
import com.xiaomi.misubscreenui.light.aod.widget.IAodClock;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;
import com.xiaomi.misubscreenui.light.aod.widget.VerticalClock;

public class LinearTimeCategoryInfo extends StyleInfo {

    @SerializedName("is_vertical")
    private boolean mIsVertical;


    /**
     * Gson uses this no-arg constructor, so the notification icon is switched off and the flag
     * stays false unless the JSON sets is_vertical.
     */
    public LinearTimeCategoryInfo() {
        super(CATEGORY_LINEAR_TIMETEXT);
        switchOnNotificationIcon(false);
    }

    public LinearTimeCategoryInfo(boolean isVertical) {
        super(CATEGORY_LINEAR_TIMETEXT);
        mIsVertical = isVertical;
        switchOnNotificationIcon(false);
    }

    @Override
    public String getColorName() {
        // An empty stored color falls back by orientation: vertical gives aod_pure_color_1,
        // horizontal gives aod_gradient_1.
        String color = super.getColorName();
        if (TextUtils.isEmpty(color)) {
            color = mIsVertical ? "aod_pure_color_1" : "aod_gradient_1";
        }
        return color;
    }

    @Override
    public int getClockMask() {
        // Vertical styles look up the mask from ColorPool by the color name, which already
        // includes the fallback above.
        return isVertical() ? ColorPool.getClockMaskY(getColorName()) : super.getClockMask();
    }

    @Override
    public int getPreviewTopPaddingResId() {
        if (isVertical()) {
            return R.dimen.aod_preview_large_top_padding;
        } else {
            return R.dimen.aod_preview_large_top_padding;
        }
    }

    @Override
    public IAodClock createAodClock(int size) {
        return mIsVertical ? new VerticalClock(size) : new HorizontalClock(size);
    }

    @Override
    public PresetStyle getPresetStyle() {
        // Two presets: the first is vertical, the second is empty JSON, which leaves the flag
        // false and so gives the horizontal style.
        return new PresetStyle(R.string.time_style, new String[]{"{\"is_vertical\":true}", "{}"});
    }

    public boolean isVertical() {
        return mIsVertical;
    }

    public void setVertical(boolean vertical) {
        mIsVertical = vertical;
    }

    @Override
    public boolean compareToForPresetStyle(StyleInfo other) {
        if (!(other instanceof LinearTimeCategoryInfo)) {
            return false;
        }
        LinearTimeCategoryInfo otherInfo = (LinearTimeCategoryInfo) other;
        return otherInfo.isVertical() == isVertical();
    }

    @Override
    public int getTopMargin(Context context) {
        // Only the vertical layout uses its own margin resource; horizontal keeps the StyleInfo
        // value.
        return isVertical() ?
                context.getResources().getDimensionPixelOffset(R.dimen.icons_margin_top_vertical) :
                super.getTopMargin(context);
    }

    @Override
    public boolean hasAnimation() {
        return true;
    }

    @Override
    public boolean supportChangeColorAlongTime() {
        return true;
    }
}

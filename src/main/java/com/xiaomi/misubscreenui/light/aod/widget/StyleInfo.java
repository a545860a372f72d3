/*
 * Describes one clock style: its name, color, background, current fragment and a bit field
 * recording which icons are switched on, with Gson names on the fields for JSON storage. Renderers
 * read it through getters that turn names into colors, masks and image resources via ColorPool and
 * ImagePool. Most methods are default hooks for layout sizing, support flags and clock creation,
 * which subclasses may override. setBg applies the background to a bound view. Whether an icon
 * shows depends on both a support hook and a flag bit set by the switchOn methods.
 */
package com.xiaomi.misubscreenui.light.aod.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.annotations.SerializedName;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.resource.ColorPool;
import com.xiaomi.misubscreenui.light.aod.resource.ImagePool;
import com.xiaomi.misubscreenui.light.aod.view.ClipZoomImageView;

public class StyleInfo {
    public static final int CLUSTER_SHOW_NULL = -1;
    public static final int CLUSTER_SHOW_ALL = -2;

    /**
     * Each of these is a single bit within mAttributeFlag, so each switch below sets or clears
     * only its own bit and leaves the others as they were.
     */
    private static final int BATTERY_MASK = 0x00000001;
    private static final int NOTIFICATION_MASK = 0x00000002;
    private static final int DATE_AND_TIME_MASK = 0x00000004;

    @SerializedName("name")
    private String mName;

    @SerializedName("color")
    private String mColorName;

    @SerializedName("aod_current_fragment")
    private int mAodCurrentFragment;

    @SerializedName("is_change_color_alongtime")
    private boolean mIsChangeColorAlongTime;

    /**
     * A null or empty value makes getClockBgName fall back to the subclass default name.
     */
    @SerializedName("bg")
    protected String mClockBg;
    // set bit to switch on, otherwise switch off.
    // 0x00000001 BATTERY_MASK
    // 0x00000002 NOTIFICATION_MASK
    // 0x00000004 DATE_AND_TIME_MASK
    @SerializedName("attribute_flag")
    private int mAttributeFlag = 3;

    /**
     * Only the name is set here; the color, background and fragment stay null or zero until their
     * setters run.
     */
    public StyleInfo(String name) {
        mName = name;
    }

    public int getmAodCurrentFragment() {
        return mAodCurrentFragment;
    }

    public void setmAodCurrentFragment(int mAodCurrentFragment) {
        this.mAodCurrentFragment = mAodCurrentFragment;
    }

    public boolean isChangeColorAlongTime() {
        return mIsChangeColorAlongTime;
    }

    public void setChangeColorAlongTime(boolean mIsChangeColorAlongTime) {
        this.mIsChangeColorAlongTime = mIsChangeColorAlongTime;
    }

    public String getColorName() {
        return mColorName;
    }

    public void setColorName(String mColorName) {
        this.mColorName = mColorName;
    }

    /**
     * The default name in this base class is itself empty, so a real fallback exists only where a
     * subclass overrides getDefaultClockBgName.
     */
    public String getClockBgName() {
        return TextUtils.isEmpty(mClockBg) ? getDefaultClockBgName() : mClockBg;
    }

    public void setClockBgName(String clockBgName) {
        mClockBg = clockBgName;
    }

    /**
     * A default background id of 0 means there is none; setBg then hides the image.
     */
    protected int getDefaultClockBg() {
        return 0;
    }
    protected String getDefaultClockBgName() {
        return "";
    }

    public int getClockColor() {
        return ColorPool.getClockColor(getColorName());
    }

    /**
     * A result of 0 from ImagePool means the name did not resolve, so the subclass default is used
     * instead; that default is also 0 here, so a base StyleInfo with an unresolved name yields 0.
     */
    public int getClockBgResID() {
        final int res = ImagePool.getImageRes(getClockBgName());
        return res == 0 ? getDefaultClockBg() : res;
    }

    public String getName() {
        return mName;
    }

    /**
     * When the color changes along the time, the chosen color name is ignored and ColorPool's
     * gradient mask is used; otherwise the mask follows the color name.
     */
    public int getClockMask() {
        return mIsChangeColorAlongTime ? ColorPool.getGradientDrawableMask()
                : ColorPool.getClockMaskX(getColorName());
    }

    public void initConfig(Context ctx) {
    }

    public int getTopMargin(Context ctx) {
        return ctx.getResources().getDimensionPixelOffset(R.dimen.icons_margin_top);
    }

    public int getTopMarginPreview(Context ctx) {
        return getTopMargin(ctx);
    }

    public int getTranslationY(Context context) {
        return 0;
    }

    public boolean supportHideClock() {
        return false;
    }

    /**
     * Only the runtime class is compared. Two instances of the same subclass compare true even
     * when their color, background or flags differ, and null compares false.
     */
    public boolean compareToForPresetStyle(StyleInfo obj) {
        if (obj == null) {
            return false;
        }
        return getClass() == obj.getClass();
    }

    public boolean needInflateBattery(Context context) {
        return false;
    }

    /**
     * The battery icon uses the clock's mask unless a subclass overrides this.
     */
    public int getBatteryMask() {
        return getClockMask();
    }

    public boolean supportChangeColorAlongTime() {
        return false;
    }

    public boolean supportNotificationIcon() {
        return true;
    }

    public boolean supportBatteryIcon() {
        return true;
    }

    public boolean supportDateAndTime() {
        return false;
    }

    public boolean hasAnimation() {
        return false;
    }

    public IAodClock createAodClock(int size) {
        return null;
    }

    public void dealAodContainerLayoutParam(ViewGroup.LayoutParams lp, int size) {
    }

    public void dealAodContentContainerLayoutParams(ViewGroup.LayoutParams lp, int size) {
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void dealClockContentContainerLayoutParams(ViewGroup.LayoutParams lp, int size) {
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void dealContentLayoutParams(ViewGroup.LayoutParams lp, int size) {
        // size 4 keeps its own layout params
        if (size != CategoryConstants.THUMBNAIL) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    public PresetStyle getPresetStyle() {
        return null;
    }

    /**
     * Nothing happens unless the view has an aod_bg child. A ClipZoomImageView has its transform
     * turned off first. A resource id of 0 hides the image but keeps its space (INVISIBLE rather
     * than GONE); any other id is loaded into it with Glide.
     */
    public void setBg(View parentView, int size) {
        parentView.getContext();
        ImageView imageView = parentView.findViewById(R.id.aod_bg);
        if (imageView instanceof ClipZoomImageView) {
            ((ClipZoomImageView) imageView).setTrans(false);
        }
        if (imageView != null) {
            if (getClockBgResID() == 0) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                Glide.with(imageView).load(getClockBgResID()).into(imageView);
            }
        }
    }

    public int getPreviewTopPaddingResId() {
        return R.dimen.aod_preview_default_top_padding;
    }

    /**
     * Example: the default flag 3 has battery and notification on. switchOnDateAndTime(true) gives
     * 7, then switchOnBatteryIcon(false) gives 6.
     */
    public void switchOnBatteryIcon(boolean enable) {
        if (enable) {
            mAttributeFlag |= BATTERY_MASK;
        } else {
            mAttributeFlag &= ~BATTERY_MASK;
        }
    }

    public void switchOnNotificationIcon(boolean enable) {
        if (enable) {
            mAttributeFlag |= NOTIFICATION_MASK;
        } else {
            mAttributeFlag &= ~NOTIFICATION_MASK;
        }
    }

    public void switchOnDateAndTime(boolean enable) {
        if (enable) {
            mAttributeFlag |= DATE_AND_TIME_MASK;
        } else {
            mAttributeFlag &= ~DATE_AND_TIME_MASK;
        }
    }

    public boolean isNotificationSwitchOn() {
        return supportNotificationIcon() && (mAttributeFlag & NOTIFICATION_MASK) != 0;
    }

    public boolean isBatterySwitchOn() {
        return supportBatteryIcon() && (mAttributeFlag & BATTERY_MASK) != 0;
    }

    /**
     * The support hook and the stored bit must both be on. In this base class supportDateAndTime
     * returns false, so this stays false even with bit 0x4 set.
     */
    public boolean isDateAndTimeSwitchOn() {
        return supportDateAndTime() && (mAttributeFlag & DATE_AND_TIME_MASK) != 0;
    }

    /**
     * Pairs a title string resource with a preset's parameter strings; getPresetStyle returns null
     * here, so only subclasses supply one.
     */
    public static class PresetStyle {
        public PresetStyle(int titleResId, String[] parameters) {
            mTitleResId = titleResId;
            mStyleParameters = parameters;
        }

        public int mTitleResId;
        public String[] mStyleParameters;
    }
}

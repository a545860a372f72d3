/*
 * Resolves colour keys to resource ids for the clock colour, notification-icon masks and clock
 * digit masks. Each getter checks its own static map first and then falls back to AodDrawables'
 * name index, so a gradient or image name also works as a key. An unknown key yields 0, except in
 * getIconMask, which returns the default icon mask. getGradientDrawableMask instead picks a
 * per-hour gradient by SunSelector's index.
 */
package com.xiaomi.misubscreenui.light.aod.resource;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.view.SunSelector;

import java.util.Map;

public class ColorPool {
    public static final String COLOR_LIGHT_PURPLE = "light_purple";
    public static final String COLOR_LIGHT_BLUE = "light_blue";
    public static final String COLOR_LIGHT_ORANGE = "light_orange";
    public static final String COLOR_WHITE = "white";
    public static final String COLOR_PINK = "pink";
    public static final String COLOR_BLUE = "blue";

    public static final String COLOR_WAVE_4_CLOCK_MASK = "wave_4_clock_mask";
    /**
     * All maps are filled once in the static block and only with non-null ids, so unboxing after
     * containsKey cannot fail.
     */
    private static final Map<String, Integer> sColorMap = new ArrayMap<>();
    private static final Map<String, Integer> sIconMaskMap = new ArrayMap<>();
    private static final Map<String, Integer> sClockMaskXMap = new ArrayMap<>();
    private static final Map<String, Integer> sClockMaskYMap = new ArrayMap<>();

    static {

        // clock color
        sColorMap.put(COLOR_LIGHT_PURPLE, R.color.aod_light_purple_x);
        sColorMap.put(COLOR_LIGHT_BLUE, R.color.aod_light_blue_x);
        sColorMap.put(COLOR_LIGHT_ORANGE, R.color.aod_light_orange_x);
        sColorMap.put(COLOR_WAVE_4_CLOCK_MASK, R.color.wave_forth_clock_mask);

        // icon mask
        sIconMaskMap.put(ColorPool.COLOR_WHITE, R.drawable.notification_icons_mask);
        sIconMaskMap.put(ColorPool.COLOR_PINK, R.drawable.icon_pink_x);
        sIconMaskMap.put(ColorPool.COLOR_BLUE, R.drawable.icon_blue_x);

        // Aod clock mask
        sClockMaskXMap.put(COLOR_PINK, R.drawable.aod_num_big_pink_x);
        sClockMaskXMap.put(COLOR_BLUE, R.drawable.aod_num_big_blue_x);
        sClockMaskXMap.put(COLOR_LIGHT_PURPLE, R.drawable.light_purple_x);
        sClockMaskXMap.put(COLOR_LIGHT_BLUE, R.drawable.light_blue_x);
        sClockMaskXMap.put(COLOR_LIGHT_ORANGE, R.drawable.light_orange_x);
        sClockMaskYMap.put(COLOR_PINK, R.drawable.aod_num_big_pink_y);
        sClockMaskYMap.put(COLOR_BLUE, R.drawable.aod_num_big_blue_y);
    }

    private ColorPool() {

    }

    /**
     * Example: "light_blue" returns R.color.aod_light_blue_x, while "aod_gradient_3" misses
     * sColorMap and returns the drawable id from AodDrawables, so the result may be a colour id or
     * a drawable id.
     */
    public static int getClockColor(String colorName) {
        if (sColorMap.containsKey(colorName)) {
            return sColorMap.get(colorName);
        } else if (AodDrawables.containsDrawableData(colorName)) {
            return AodDrawables.getDrawableDataByName(colorName).mResId;
        }
        return 0;
    }

    public static int getIconMask(String colorName) {
        //判断 是否是渐变色
        if (TextUtils.isEmpty(colorName) || colorName.equals(COLOR_WHITE) || colorName.equals("aod_pure_color_1")) {
            // Null, empty, "white" and the first pure colour all share the plain notification mask
            // before any map is consulted.
            return R.drawable.notification_icons_mask;
        }

        if (sIconMaskMap.containsKey(colorName)) {
            return sIconMaskMap.get(colorName);
        } else if (AodDrawables.containsDrawableData(colorName)) {
            return AodDrawables.getDrawableDataByName(colorName).mResId;
        }
        // Unknown names fall back to the plain mask rather than 0.
        return R.drawable.notification_icons_mask;
    }

    /**
     * SunSelector's index must lie in 0..23, or get throws IndexOutOfBoundsException; this is the
     * same lookup as AodDrawables.get24GradientDrawableRes.
     */
    public static int getGradientDrawableMask() {
        //按照当时的时间获取到对应的id
        return AodDrawables.s24GradientDrawableList.get(SunSelector.getDrawableIndex()).mResId;

    }

    public static int getClockMaskX(String key) {
        if (sClockMaskXMap.containsKey(key)) {
            return sClockMaskXMap.get(key);
        } else if (AodDrawables.containsDrawableData(key)) {
            return AodDrawables.getDrawableDataByName(key).mResId;
        }

        return 0;
    }

    /**
     * Only pink and blue have Y masks; for example "light_purple" is in neither this map nor
     * AodDrawables' index, so it returns 0.
     */
    public static int getClockMaskY(String key) {
        if (sClockMaskYMap.containsKey(key)) {
            return sClockMaskYMap.get(key);
        } else if (AodDrawables.containsDrawableData(key)) {
            return AodDrawables.getDrawableDataByName(key).mResId;
        }

        return 0;
    }
}

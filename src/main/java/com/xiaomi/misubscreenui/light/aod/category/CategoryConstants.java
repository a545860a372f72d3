/*
 * Holds the shared keys and codes for the AOD clock styles: category names that CategoryFactory
 * maps to StyleInfo classes and uses as preference keys, size codes passed to clock and background
 * setup, and the fallback JSON for a style.
 */
package com.xiaomi.misubscreenui.light.aod.category;

import android.content.Context;

public class CategoryConstants {

    //数英
    public static final String CATEGORY_LINEAR_TIMETEXT = "linear_timetext";
    //个签
    public static final String CATEGORY_TEXTSTYLE = "text_style";
    public static final String CATEGORY_ONELINE = "oneline";
    //油漆
    public static final String CATEGORY_PAINT_VERTICAL = "paint_vertical";
    public static final String CATEGORY_SCOPE = "scope";
    public static final String LABEL_SINGLE_24H = "label_single_24h";
    public static final String LABEL_SINGLE_MOTION = "label_single_motion";

    public static final int LARGE = 1;
    public static final int SMALL = 2;
    public static final int REAL = 3;
    public static final int THUMBNAIL = 4;
    public static final int THUMBNAIL_REAL = 5;
    public static final int SUB_SCREEN = 6;
    public static float SSMALL_RADIO = 1;
    /**
     * Fallback JSON; it sets is_vertical, so a linear time style built from it is vertical.
     */
    public static final String DEFAULT_PARAM = "{\"is_vertical\":true}";

    /**
     * Ignores the context and always returns the linear time category, which CategoryFactory uses
     * when a category is not in its map.
     */
    public static String getDefaultCategoryName(Context context) {
        return CATEGORY_LINEAR_TIMETEXT;
    }

    private CategoryConstants() {
    }
}

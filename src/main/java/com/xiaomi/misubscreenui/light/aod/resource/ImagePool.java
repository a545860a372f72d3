/*
 * Maps image names to background drawable ids and lists the six text-alignment options. Both image
 * getters return 0 for names without an entry, such as PAINT, SHADOW, MOONLIGHT or IMAGE_SELECTOR.
 * Alignment options are looked up by gravity through getDrawableIndexByGravity, which returns a
 * position in sAlignTypeDrawableData.
 */
package com.xiaomi.misubscreenui.light.aod.resource;

import static com.xiaomi.misubscreenui.light.aod.category.TextStyleCategoryInfo.TEXTSTYLE_CENTER;
import static com.xiaomi.misubscreenui.light.aod.category.TextStyleCategoryInfo.TEXTSTYLE_HORIZONTAL;
import static com.xiaomi.misubscreenui.light.aod.category.TextStyleCategoryInfo.TEXTSTYLE_LEFT;
import static com.xiaomi.misubscreenui.light.aod.category.TextStyleCategoryInfo.TEXTSTYLE_RIGHT;
import static com.xiaomi.misubscreenui.light.aod.category.TextStyleCategoryInfo.TEXTSTYLE_VERTICAL;

import androidx.collection.ArrayMap;

import com.xiaomi.misubscreenui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImagePool {
    public static final String TREE = "tree";
    public static final String SPIRIT = "spirit";
    public static final String SUCCULENT = "succulent";
    public static final String CACTUS = "cactus";
    public static final String GHOST = "ghost";
    public static final String SPACEMAN = "spaceman";
    public static final String PAINT ="paint";
    public static final String SHADOW = "shadow";
    public static final String MOONLIGHT = "moonlight";


    public static final String IMAGE_SELECTOR = "imageselector";
    public static final String IMAGE_BUTTERFLY ="imagebutterfly";


    /**
     * Six entries in fixed order: vertical left, center, right, then horizontal left, center,
     * right; indices from getDrawableIndexByGravity refer to this order.
     */
    public static final List<DrawableGravityData> sAlignTypeDrawableData = new ArrayList<>();

    /**
     * Public and mutable; getImageRes and getImageThumbnailRes both read it, so a thumbnail lookup
     * gives the same id as the background.
     */
    public final static Map<String, Integer> sBgMap = new ArrayMap<>();

    static {

        sBgMap.put(IMAGE_BUTTERFLY, R.drawable.butterfly);
        sBgMap.put(TREE, R.drawable.aod_bg_tree);
        sBgMap.put(SPIRIT, R.drawable.aod_bg_spirit);
        sBgMap.put(SUCCULENT, R.drawable.aod_bg_succulent);
        sBgMap.put(CACTUS, R.drawable.aod_bg_cactus);
        sBgMap.put(GHOST, R.drawable.aod_bg_ghost);
        sBgMap.put(SPACEMAN, R.drawable.aod_bg_spaceman);

        // 文字对齐方式对应的 gravity 取值
        sAlignTypeDrawableData.add(new DrawableGravityData(R.drawable.text_style_vertical_left, TEXTSTYLE_VERTICAL | TEXTSTYLE_LEFT, R.string.contentDescripton_vertical_left));
        // Each gravity is the bitwise OR of an orientation flag and a side flag, so one int
        // records both choices.
        sAlignTypeDrawableData.add(new DrawableGravityData(R.drawable.text_style_vertical_center, TEXTSTYLE_VERTICAL | TEXTSTYLE_CENTER, R.string.contentDescripton_vertical_center));
        sAlignTypeDrawableData.add(new DrawableGravityData(R.drawable.text_style_vertical_right, TEXTSTYLE_VERTICAL | TEXTSTYLE_RIGHT, R.string.contentDescripton_vertical_right));
        sAlignTypeDrawableData.add(new DrawableGravityData(R.drawable.text_style_horizontal_left, TEXTSTYLE_HORIZONTAL | TEXTSTYLE_LEFT, R.string.contentDescripton_horizontal_left));
        sAlignTypeDrawableData.add(new DrawableGravityData(R.drawable.text_style_horizontal_center, TEXTSTYLE_HORIZONTAL | TEXTSTYLE_CENTER, R.string.contentDescripton_horizontal_center));
        sAlignTypeDrawableData.add(new DrawableGravityData(R.drawable.text_style_horizontal_right, TEXTSTYLE_HORIZONTAL | TEXTSTYLE_RIGHT, R.string.contentDescripton_horizontal_right));

    }

    private ImagePool() {

    }

    /**
     * Example: "tree" returns R.drawable.aod_bg_tree, while "paint" has no entry and returns 0.
     */
    public static int getImageRes(String name) {
        return sBgMap.containsKey(name) ? sBgMap.get(name) : 0;
    }

    //todo 封面要加载什么
    public static int getImageThumbnailRes(String name) {

        // Same lookup as getImageRes, so both methods give the same id for any name.
        return sBgMap.containsKey(name) ? sBgMap.get(name) : 0;
    }


    /**
     * Compares the combined gravity value exactly and returns the first matching position, or -1
     * when none matches; for example TEXTSTYLE_HORIZONTAL | TEXTSTYLE_CENTER gives 4.
     */
    public static int getDrawableIndexByGravity(int gravity) {
        for (int i = 0; i < sAlignTypeDrawableData.size(); i++) {
            if (sAlignTypeDrawableData.get(i).gravity == gravity) {
                return i;
            }
        }
        return -1;
    }
}

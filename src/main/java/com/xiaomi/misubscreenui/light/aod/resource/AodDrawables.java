/*
 * Holds fixed catalogues of AOD background resources, built once in the static initializer:
 * gradient, pure-colour, per-hour gradient and image lists, plus label ids. Gradient, pure and
 * image entries are also indexed by name in one map. Callers such as ColorPool can then turn a
 * stored name into a resource id through containsDrawableData and getDrawableDataByName. The
 * per-hour list is read by position only, with the index taken from SunSelector.
 * getDrawableListByCateName assembles a new picker list on every call from built-in thumbnails and
 * from files found in the image cache directory.
 */
package com.xiaomi.misubscreenui.light.aod.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.SubScreenUiApplication;
import com.xiaomi.misubscreenui.light.aod.category.OnelineCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.util.DrawableCache;
import com.xiaomi.misubscreenui.light.aod.util.FileUtils;
import com.xiaomi.misubscreenui.light.aod.view.SunSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AodDrawables {

    /**
     * Thirteen gradient entries, each named after its drawable so the name can be saved and
     * resolved again through sDrawableMap.
     */
    private static List<DrawableData> sGradientDrawableList = new ArrayList<>();

    /**
     * Twenty-four entries indexed 0 to 23 by position; their names are only the decimal resource
     * ids, and they are left out of sDrawableMap.
     */
    public static List<DrawableData> s24GradientDrawableList = new ArrayList<>();
    /**
     * Holds colour resource ids (R.color), not drawables; isPureColor scans this list.
     */
    public static List<DrawableData> sPureDrawableList = new ArrayList<>();
    /**
     * Image backgrounds whose ids come from ImagePool.getImageRes, which yields 0 for a name
     * absent from its map.
     */
    private static List<DrawableData> sImageDrawableList = new ArrayList<>();

    /**
     * Name-to-entry index over the gradient, pure and image lists, 24 keys once the static block
     * has run; a repeated name would keep only the entry put last.
     */
    private static Map<String, DrawableData> sDrawableMap = new ArrayMap<>();

    /**
     * Label key to drawable id; public and mutable, so any caller can add to or change it.
     */
    public static ArrayMap<String, Integer> sLabelDrawables = new ArrayMap<>();


    static {

        // Order within each list is the order callers see through the getters below, since they
        // return views of these lists.
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_1, "aod_gradient_1"));
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_2, "aod_gradient_2"));
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_3, "aod_gradient_3"));
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_4, "aod_gradient_4"));
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_5, "aod_gradient_5"));
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_5_1, "aod_gradient_5_1"));
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_6, "aod_gradient_6"));
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_6_1, "aod_gradient_6_1"));
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_7, "aod_gradient_7"));
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_8, "aod_gradient_8"));
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_9, "aod_gradient_9"));
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_10, "aod_gradient_10"));
        sGradientDrawableList.add(new DrawableData(R.drawable.aod_gradient_11, "aod_gradient_11"));
        sPureDrawableList.add(new DrawableData(R.color.aod_pure_color_1, "aod_pure_color_1"));
        sPureDrawableList.add(new DrawableData(R.color.aod_pure_color_21, "aod_pure_color_21"));

        // Single-argument constructor: the name becomes the id as a string, so position in this
        // list, not the name, selects the gradient.
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_0));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_1));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_2));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_3));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_4));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_5));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_6));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_7));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_8));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_9));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_10));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_11));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_12));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_13));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_14));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_15));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_16));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_17));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_18));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_19));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_20));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_21));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_22));
        s24GradientDrawableList.add(new DrawableData(R.drawable.aod_24_gradient_23));

        // Calling getImageRes triggers ImagePool's class initialisation, so its map is filled
        // before this lookup runs.
        sImageDrawableList.add(new DrawableData(ImagePool.getImageRes(ImagePool.TREE), ImagePool.TREE));
        sImageDrawableList.add(new DrawableData(ImagePool.getImageRes(ImagePool.SPIRIT), ImagePool.SPIRIT));
        sImageDrawableList.add(new DrawableData(ImagePool.getImageRes(ImagePool.SUCCULENT), ImagePool.SUCCULENT));
        sImageDrawableList.add(new DrawableData(ImagePool.getImageRes(ImagePool.CACTUS), ImagePool.CACTUS));
        sImageDrawableList.add(new DrawableData(ImagePool.getImageRes(ImagePool.GHOST), ImagePool.GHOST));
        sImageDrawableList.add(new DrawableData(ImagePool.getImageRes(ImagePool.SPACEMAN), ImagePool.SPACEMAN));
        sImageDrawableList.add(new DrawableData(ImagePool.getImageRes(ImagePool.PAINT), ImagePool.PAINT));

        sImageDrawableList.add(new DrawableData(ImagePool.getImageRes(ImagePool.SHADOW), ImagePool.SHADOW));
        sImageDrawableList.add(new DrawableData(ImagePool.getImageRes(ImagePool.MOONLIGHT), ImagePool.MOONLIGHT));


        sLabelDrawables.put("label_single_motion", R.drawable.label_single_motion);
        sLabelDrawables.put("label_single_24h", R.drawable.label_single_24h);

        // Runs after every list is filled, because fillMap reads each list as it stands at this
        // moment.
        fillMap(sGradientDrawableList);
        fillMap(sPureDrawableList);
        fillMap(sImageDrawableList);
        //s24GradientDrawableList 是按照日出日落动态选择的不用存入map
    }

    private AodDrawables() {

    }

    /**
     * Read-only view: writes through it throw UnsupportedOperationException, but it still reflects
     * later changes to the backing list.
     */
    public static List<DrawableData> getGradientDrawables() {
        return Collections.unmodifiableList(sGradientDrawableList);
    }

    public static List<DrawableData> getPureDrawables() {
        return Collections.unmodifiableList(sPureDrawableList);
    }

    public static List<DrawableData> getImageDrawables() {
        return Collections.unmodifiableList(sImageDrawableList);
    }

    /**
     * Matches by resource id, not name; for example R.color.aod_pure_color_21 returns true, while
     * any R.drawable gradient id returns false.
     */
    public static boolean isPureColor(int drawRes) {
        for (DrawableData drawableData : sPureDrawableList) {
            if (drawableData.mResId == drawRes) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for a name not in the map, including per-hour gradient names; check with
     * containsDrawableData first.
     */
    public static DrawableData getDrawableDataByName(String drawName) {
        return sDrawableMap.get(drawName);
    }

    public static boolean containsDrawableData(String drawName) {
        return sDrawableMap.containsKey(drawName);
    }

    /**
     * put overwrites, so if two lists share a name the one filled later wins.
     */
    private static void fillMap(Collection<DrawableData> drawableList) {
        for (DrawableData item : drawableList) {
            sDrawableMap.put(item.mName, item);
        }
    }

    /**
     * Maps colour names from an older setting format to current entry names: null, empty or
     * "white" give aod_pure_color_1, "blue" gives aod_gradient_1, "pink" gives aod_gradient_2, and
     * any other name gives null, which callers must handle.
     */
    public static String translateColorNameFromOldVersion(String colorName) {
        if (TextUtils.isEmpty(colorName) || colorName.equals("white")) {
            return "aod_pure_color_1";
        } else if (colorName.equals("blue")) {
            return "aod_gradient_1";
        } else if (colorName.equals("pink")) {
            return "aod_gradient_2";
        }

        return null;
    }

    /**
     * Builds a new list each call, so callers may modify it. Index 0 is a placeholder with id 0
     * and an empty name; then come the butterfly thumbnail and six image thumbnails.
     */
    public static List<DrawableData> getDrawableListByCateName() {
        List<DrawableData> drawableDataArrayList = new ArrayList<>();
        drawableDataArrayList.add(0, new DrawableData(0, ""));

        drawableDataArrayList.add(new DrawableData(ImagePool.getImageThumbnailRes(ImagePool.IMAGE_BUTTERFLY), ImagePool.IMAGE_BUTTERFLY));

        drawableDataArrayList.add(new DrawableData(ImagePool.getImageThumbnailRes(ImagePool.TREE), ImagePool.TREE));
        drawableDataArrayList.add(new DrawableData(ImagePool.getImageThumbnailRes(ImagePool.SPACEMAN), ImagePool.SPACEMAN));
        drawableDataArrayList.add(new DrawableData(ImagePool.getImageThumbnailRes(ImagePool.SPIRIT), ImagePool.SPIRIT));
        drawableDataArrayList.add(new DrawableData(ImagePool.getImageThumbnailRes(ImagePool.SUCCULENT), ImagePool.SUCCULENT));
        drawableDataArrayList.add(new DrawableData(ImagePool.getImageThumbnailRes(ImagePool.CACTUS), ImagePool.CACTUS));
        drawableDataArrayList.add(new DrawableData(ImagePool.getImageThumbnailRes(ImagePool.GHOST), ImagePool.GHOST));

        String imageCacheDir = OnelineCategoryInfo.getImageCacheDir(SubScreenUiApplication.getContext()) + File.separator;
        File[] files = FileUtils.listFileSortByModifyTime(imageCacheDir);
        // Each matching file is inserted at index 1, pushing earlier ones down, so the listed
        // order is reversed: files A, B, C in sorted order end up as C, B, A right after the
        // placeholder.
        for (File file : files) {
            if (file.getName().contains("baked_file_")) {
                // Cached files carry no resource id (0); the file name serves as the name and the
                // full path goes in url.
                drawableDataArrayList.add(1, new DrawableData(0, file.getName(), file.getPath()));
            }
        }

        return drawableDataArrayList;

    }

    /**
     * The mask is fetched through the DrawableCache singleton, which is given the application
     * context rather than the caller's.
     */
    public static Drawable getDrawableForMask(Context context, int maskRes) {
        return DrawableCache.getInstance(context.getApplicationContext()).getDrawable(maskRes);
    }

    /**
     * 24H 渐变也根据日出日落的时间变化做区分，直接暴露接口给外面，手动调用
     */
    public static int get24GradientDrawableRes() {
        //按照当时的时间获取到对应的id
        return s24GradientDrawableList.get(SunSelector.getDrawableIndex()).mResId;
    }
}

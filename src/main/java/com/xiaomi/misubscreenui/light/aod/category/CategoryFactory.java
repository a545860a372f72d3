/*
 * Builds StyleInfo objects for the clock categories by looking up a category's class in a map and
 * filling it from JSON with Gson. One path reads the stored JSON from CategoryPrefs under the
 * category key and runs initConfig; the other parses JSON handed in by the caller. Unknown
 * categories fall back to the default category from CategoryConstants.
 */
package com.xiaomi.misubscreenui.light.aod.category;

import static com.xiaomi.misubscreenui.light.aod.category.CategoryConstants.CATEGORY_LINEAR_TIMETEXT;
import static com.xiaomi.misubscreenui.light.aod.category.CategoryConstants.CATEGORY_ONELINE;
import static com.xiaomi.misubscreenui.light.aod.category.CategoryConstants.CATEGORY_TEXTSTYLE;

import android.content.Context;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.xiaomi.misubscreenui.light.aod.util.CategoryPrefs;
import com.xiaomi.misubscreenui.light.aod.util.RuntimeTypeAdapterFactory;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

import java.util.Map;

public class CategoryFactory {

    /**
     * Only these categories are registered as Gson subtypes in getCategoriesGson; oneline is in
     * the map but not listed here.
     */
    private static String[] sClockCategory = {
            CATEGORY_TEXTSTYLE,
            CATEGORY_LINEAR_TIMETEXT,
    };

    /**
     * Category key to concrete StyleInfo class; a key missing here makes both createStyleInfo
     * methods switch to the default category.
     */
    public static final Map<String, Class<?>> sCategoryMap = new ArrayMap<>();

    static {
        sCategoryMap.put(CATEGORY_LINEAR_TIMETEXT, LinearTimeCategoryInfo.class);
        sCategoryMap.put(CATEGORY_ONELINE, OnelineCategoryInfo.class);
        sCategoryMap.put(CATEGORY_TEXTSTYLE, TextStyleCategoryInfo.class);
    }

    /**
     * Reads JSON from prefs with DEFAULT_PARAM as the fallback and returns null only when that
     * read gives null; initConfig runs before returning, so for example a text style with empty
     * content gets its default text.
     */
    public static StyleInfo createStyleInfo(Context context, String category) {
        if (!sCategoryMap.containsKey(category)) {
            category = CategoryConstants.getDefaultCategoryName(context);
        }
        Gson gson = getCategoriesGson();
        String categoryData = CategoryPrefs.getString(context, category,
                CategoryConstants.DEFAULT_PARAM);
        if (categoryData == null) {
            return null;
        }
        StyleInfo styleInfo = (StyleInfo) gson.fromJson(categoryData, sCategoryMap.get(category));
        styleInfo.initConfig(context);
        return styleInfo;
    }

    /**
     * For an unknown category the caller's content is discarded too, so any JSON with category
     * "foo" yields a vertical LinearTimeCategoryInfo; uses a plain Gson and returns without
     * calling initConfig.
     */
    public static StyleInfo createStyleInfo(Context context, String category, String content) {
        if (!sCategoryMap.containsKey(category)) {
            category = CategoryConstants.getDefaultCategoryName(context);
            content = CategoryConstants.DEFAULT_PARAM;
        }
        Gson gson = new Gson();
        return (StyleInfo) gson.fromJson(content, sCategoryMap.get(category));
    }

    /**
     * Builds a new Gson on each call, whose adapter factory for StyleInfo uses the "name" JSON
     * field as the type key, with each category in sClockCategory registered under its own name.
     */
    public static Gson getCategoriesGson() {
        RuntimeTypeAdapterFactory factory =
                RuntimeTypeAdapterFactory.of(StyleInfo.class, "name");
        for (String category : sClockCategory) {
            factory.registerSubtype(sCategoryMap.get(category), category);
        }
        return new GsonBuilder()
                .registerTypeAdapterFactory(factory)
                .create();
    }
}

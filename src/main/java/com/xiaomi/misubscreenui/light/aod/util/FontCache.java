/*
 * Lazily created singleton that builds Typeface objects from files or assets and keeps them in one
 * map, so each font and settings combination is loaded once per process.
 */
package com.xiaomi.misubscreenui.light.aod.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontCache {

    private static final String TAG = "FontCache";
    private static volatile FontCache sInstance;

    public static FontCache getInstance() {
        if (sInstance == null) {
            synchronized (FontCache.class) {
                if (sInstance == null) {
                    sInstance = new FontCache();
                }
            }
        }
        return sInstance;
    }

    private final Map<String, Typeface> CACHE_FONT_MAP = new HashMap<>();

    /**
     * 获取Typeface
     *
     * @param fileName 文件名
     * @return Typeface
     */
    public Typeface getTypeface(String fileName, String weight) {
        // The key is the name plus the variation settings string (e.g. "'wght' 700"), so weights
        // of one variable font are cached apart. The asset overload builds the same key, so a file
        // and an asset with the same name and weight share one entry.
        String cacheKey = fileName + "&weight=" + weight;
        if (CACHE_FONT_MAP.containsKey(cacheKey)) {
            return CACHE_FONT_MAP.get(cacheKey);
        }
        Typeface typeface = new Typeface.Builder(fileName).setFontVariationSettings(weight).build();
        // A null result from build() is stored as well, and containsKey then returns it without
        // retrying.
        CACHE_FONT_MAP.put(cacheKey, typeface);
        return typeface;
    }

    public Typeface getTypeface(AssetManager assetManager, String fileName, String weight) {
        String cacheKey = fileName + "&weight=" + weight;
        if (CACHE_FONT_MAP.containsKey(cacheKey)) {
            return CACHE_FONT_MAP.get(cacheKey);
        }
        Typeface typeface = new Typeface.Builder(assetManager, fileName).setFontVariationSettings(weight).build();
        CACHE_FONT_MAP.put(cacheKey, typeface);
        return typeface;
    }

    /**
     * 获取Typeface
     *
     * @param path 文件路径
     * @return Typeface
     */
    public Typeface getTypeface(String path) {
        // Keyed by the bare path with no weight suffix.
        if (CACHE_FONT_MAP.containsKey(path)) {
            return CACHE_FONT_MAP.get(path);
        }
        Typeface typeface = new Typeface.Builder(path).build();
        CACHE_FONT_MAP.put(path, typeface);
        return typeface;
    }

}

/*
 * Process-wide cache that decodes drawable resources and image files into RGB_565 bitmaps at one
 * of two sample levels and returns the same objects on later requests. getDrawable builds on
 * getBitmap: bitmap resources are decoded through it and share its map, vector drawables are
 * rasterized separately, and each resulting drawable is kept in a second map. releaseBitmapCache
 * empties both maps.
 */
package com.xiaomi.misubscreenui.light.aod.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DrawableCache {
    private static final String TAG = "DrawableCache";

    private static volatile DrawableCache sInstance;
    private Context mContext;
    private Map<String, Bitmap> mCache = new HashMap<>();
    private Map<String, Drawable> mDrawableCache = new HashMap<>();

    /**
     * Double-checked lazy singleton; the first caller's context is kept for all resource lookups,
     * and contexts passed later are ignored.
     */
    public static DrawableCache getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DrawableCache.class) {
                if (sInstance == null) {
                    sInstance = new DrawableCache(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Level 0 decodes at full size; level 1 asks the decoder to subsample by 3. Both use RGB_565,
     * two bytes per pixel with no alpha channel.
     */
    private DrawableCache(Context context) {
        mContext = context;
        mOptionLevel0 = new BitmapFactory.Options();
        mOptionLevel0.inSampleSize = 1;
        mOptionLevel0.inPreferredConfig = Bitmap.Config.RGB_565;
        mOptionLevel1 = new BitmapFactory.Options();
        mOptionLevel1.inSampleSize = 3;
        mOptionLevel1.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    private BitmapFactory.Options mOptionLevel0;
    private BitmapFactory.Options mOptionLevel1;

    @IntDef({LEVEL_0, LEVEL_1})
    public @interface BitmapLevel {
    }

    public static final int LEVEL_0 = 0;

    public static final int LEVEL_1 = 1;

    public Bitmap getBitmap(@DrawableRes int resId, @BitmapLevel int level) {
        // The key joins resource id and level, so one image can be cached at both levels. A level
        // other than LEVEL_0 or LEVEL_1 leaves options null and decodes with defaults. A null
        // decode result is not cached, so it is retried next time.
        String key = resId + "@" + level;
        if (mCache.containsKey(key)) {
            return mCache.get(key);
        }
        BitmapFactory.Options options = null;
        switch (level) {
            case LEVEL_0:
                options = mOptionLevel0;
                break;
            case LEVEL_1:
                options = mOptionLevel1;
                break;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId, options);
        if (bitmap != null) {
            mCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Same as the resource variant but keyed by file path and level.
     */
    public Bitmap getBitmap(String path, @BitmapLevel int level) {
        String key = path + "@" + level;
        if (mCache.containsKey(key)) {
            return mCache.get(key);
        }
        BitmapFactory.Options options = null;
        switch (level) {
            case LEVEL_0:
                options = mOptionLevel0;
                break;
            case LEVEL_1:
                options = mOptionLevel1;
                break;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            mCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Defaults to the subsampled LEVEL_1.
     */
    public Drawable getDrawable(int resId) {
        return getDrawable(resId, LEVEL_1);
    }

    public Drawable getDrawable(int resId, @BitmapLevel int level) {
        // Ids of 0 or below return null without touching either cache.
        if (resId <= 0) {
            return null;
        }
        Drawable drawable = null;
        String key = resId + "@" + level;

        if (mDrawableCache.containsKey(key)) {
            drawable = mDrawableCache.get(key);
        } else {
            drawable = mContext.getResources().getDrawable(resId);
            if (drawable instanceof VectorDrawable) {
                // The vector is drawn at its intrinsic size into an RGB_565 bitmap, so
                // transparency is lost. If bitmap creation throws, for example on a non-positive
                // intrinsic size, the original vector drawable is cached instead. These bitmaps
                // are not kept in mCache.
                try {
                    // 将矢量图按固有尺寸绘制为位图
                    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                            Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (drawable instanceof BitmapDrawable) {
                // Decoded again through getBitmap so the level's sampling applies and the bitmap
                // is shared with mCache.
                Bitmap bitmap = getBitmap(resId, level);
                drawable = new BitmapDrawable(mContext.getResources(), bitmap);
            }

            mDrawableCache.put(key, drawable);
        }
        return drawable;
    }

    /**
     * Drawables returned earlier that wrap bitmaps from mCache hold recycled bitmaps after this
     * call, so callers need to fetch new ones from getDrawable.
     */
    public void releaseBitmapCache() {
        mDrawableCache.clear();
        Iterator<Map.Entry<String, Bitmap>> iterator = mCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Bitmap bitmap = iterator.next().getValue();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            iterator.remove();
        }
    }
}

/*
 * Describes the one-line clock style, whose background can be a user picture stored as file paths.
 * setBg chooses between the full and cropped path by display size and hands it to loadBitmap,
 * which loads it into the aod_bg view with Glide; with neither path set, StyleInfo's own
 * background handling is used. Battery and notification icons are switched off in the constructor,
 * and getImageCacheDir gives a folder under the app's files dir.
 */
package com.xiaomi.misubscreenui.light.aod.category;

import static com.xiaomi.misubscreenui.light.aod.category.CategoryConstants.CATEGORY_ONELINE;
import static com.xiaomi.misubscreenui.light.aod.category.CategoryConstants.LARGE;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import com.bumptech.glide.Glide;
import com.google.gson.annotations.SerializedName;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.resource.ImagePool;
import com.xiaomi.misubscreenui.light.aod.view.ClipZoomImageView;
import com.xiaomi.misubscreenui.light.aod.widget.IAodClock;
import com.xiaomi.misubscreenui.light.aod.widget.OneLineClock;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

import java.io.File;
import java.util.Map;

public class OnelineCategoryInfo extends StyleInfo {

    /**
     * Starts with a slash so appending it to the files dir path gives a subfolder: the files dir
     * plus /aod_cache.
     */
    public static final String CACHE_FILE = "/aod_cache";
    private static final Map<String, String> sNameMap = new ArrayMap<>();

    static {
        sNameMap.put("tree", "select_background1");
        sNameMap.put("spaceman", "select_background2");
        sNameMap.put("spirit", "select_background3");
        sNameMap.put("succulent", "select_background4");
        sNameMap.put("cactus", "select_background5");
        sNameMap.put("ghost", "select_background6");
    }

    /**
     * Full picture path; used for the LARGE size and whenever no cropped path exists.
     */
    @SerializedName("pic_uri")
    private String mUriString;

    /**
     * Cropped picture path, preferred for every size other than LARGE.
     */
    @SerializedName("cropped_pic_uri")
    private String mCroppedUriString;

    public OnelineCategoryInfo() {
        super(CATEGORY_ONELINE);
        switchOnBatteryIcon(false);
        switchOnNotificationIcon(false);
    }


    public String getUriString() {
        return mUriString;
    }

    public boolean isUriNotEmpty() {
        return !TextUtils.isEmpty(mUriString);
    }

    public void setUriString(String uriString) {
        mUriString = uriString;
    }

    public String getCroppedUriString() {
        return mCroppedUriString;
    }

    public void setCroppedUriString(String croppedUriString) {
        mCroppedUriString = croppedUriString;
    }

    @Override
    public IAodClock createAodClock(int size) {
        return new OneLineClock(size);
    }

    @Override
    public int getPreviewTopPaddingResId() {
        return R.dimen.aod_preview_default_top_padding;
    }

    /**
     * Default background name, resolved to a resource through ImagePool in getDefaultClockBg.
     */
    @Override
    protected String getDefaultClockBgName() {
        return "tree";
    }

    @Override
    protected int getDefaultClockBg() {
        return ImagePool.getImageRes(getDefaultClockBgName());
    }

    @Override
    public void setBg(View view, int size) {
        if (TextUtils.isEmpty(mUriString) && TextUtils.isEmpty(mCroppedUriString)) {
            super.setBg(view, size);
        } else {
            // Example: size SMALL (2) with a cropped path uses the cropped one; LARGE (1) always
            // uses mUriString, so with only a cropped path set a LARGE view gets a null or empty
            // path and loadBitmap leaves the view unchanged.
            String uriStr = size != LARGE && !TextUtils.isEmpty(mCroppedUriString) ? mCroppedUriString : mUriString;
            loadBitmap(uriStr, view, size);
        }
    }

    @Override
    public int getTopMargin(Context context) {
        return context.getResources().getDimensionPixelOffset(R.dimen.icons_margin_top_oneline);
    }

    /**
     * The string is treated as a local file path; nothing happens unless the file exists, and any
     * exception from lookup or loading is printed and dropped.
     */
    private void loadBitmap(String uriStr, View view, int size) {
        ImageView background = view.findViewById(R.id.aod_bg);
        try {
            if (uriStr != null) {
                File file = new File(uriStr);
                if (file.exists()) {
                    // Chosen by the .gif suffix: GIFs load as animations and set ClipZoomImageView
                    // trans to false, other images load as stills with trans true.
                    if (uriStr.endsWith(".gif")) {
                        //gif
                        Glide.with(background)
                                .asGif()
                                .load(uriStr)
                                .into(background);
                        if (background instanceof ClipZoomImageView) {
                            ((ClipZoomImageView) background).setTrans(false);
                        }
                    } else {
                        Glide.with(background)
                                .load(uriStr)
                                .into(background);
                        if (background instanceof ClipZoomImageView) {
                            ((ClipZoomImageView) background).setTrans(true);
                        }
                    }
                    // Made visible only after a load is started, so a missing file leaves the
                    // view's visibility as it was.
                    background.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean supportDateAndTime() {
        return true;
    }

    @Override
    public boolean supportHideClock() {
        return true;
    }

    public static String getImageCacheDir(Context context) {
        return context.getFilesDir() + CACHE_FILE;
    }
}

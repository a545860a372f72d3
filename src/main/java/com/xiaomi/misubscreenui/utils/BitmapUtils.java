package com.xiaomi.misubscreenui.utils;

import android.graphics.Bitmap;

import com.xiaomi.misubscreenui.SubScreenUiApplication;
import com.xiaomi.misubscreenui.light.aod.category.OnelineCategoryInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves AOD bitmaps as PNG files and returns their absolute paths.
 */
public class BitmapUtils {
    private static final String SIGNATURE_DIR = "signature";
    private static final String BAKED_PREFIX = "baked_file_";

    private BitmapUtils() {
    }

    /**
     * Saves the signature image. Each save gets a new name, so an image loader never serves the
     * previous text from its cache; older signature files are removed.
     */
    public static String saveBitmapFile(Bitmap bitmap) {
        File dir = new File(SubScreenUiApplication.getContext().getFilesDir(), SIGNATURE_DIR);
        File[] old = dir.listFiles();
        if (old != null) {
            for (File file : old) {
                file.delete();
            }
        }
        return save(bitmap, new File(dir, "signature_" + System.currentTimeMillis() + ".png"));
    }

    /**
     * Saves a background cropped from srcPath into the image cache dir, named baked_file_*, where
     * the image list picks it up.
     */
    public static String saveBitmapFile(Bitmap bitmap, String srcPath) {
        String name = new File(srcPath).getName();
        if (name.startsWith(BAKED_PREFIX)) {
            name = name.substring(BAKED_PREFIX.length());
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        File dir = new File(OnelineCategoryInfo.getImageCacheDir(SubScreenUiApplication.getContext()));
        return save(bitmap, new File(dir, BAKED_PREFIX + name + "_" + System.currentTimeMillis() + ".png"));
    }

    private static String save(Bitmap bitmap, File file) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtil.e(BitmapUtils.class, "saveBitmapFile " + file + " " + e);
        }
        return file.getAbsolutePath();
    }
}

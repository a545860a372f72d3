package com.xiaomi.misubscreenui.light.aod.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.xiaomi.misubscreenui.utils.BitmapUtils;
import com.xiaomi.misubscreenui.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File helpers for the AOD image cache.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Files of the directory, oldest first. A missing or unreadable directory gives an empty array.
     */
    public static File[] listFileSortByModifyTime(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        return files;
    }

    /**
     * A still image for the picked file: an image is returned as it is, a video gives its first
     * frame saved into the image cache. Returns "" when there is nothing to show.
     */
    public static String getVideoThumbnail(String path, Context context) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        if (mime == null || !mime.startsWith("video/")) {
            return path;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame != null) {
                return BitmapUtils.saveBitmapFile(frame, path);
            }
        } catch (RuntimeException e) {
            LogUtil.e(FileUtils.class, "getVideoThumbnail " + path + " " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return path;
    }

    /**
     * Copies src to dst, creating dst's directory when needed.
     */
    public static void copy(String src, String dst) throws IOException {
        File dstFile = new File(dst);
        File parent = dstFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dstFile)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}

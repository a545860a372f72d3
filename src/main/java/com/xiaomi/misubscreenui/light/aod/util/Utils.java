package com.xiaomi.misubscreenui.light.aod.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.text.TextUtilsCompat;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.SubScreenUiApplication;
import com.xiaomi.misubscreenui.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * extract common components
 */
public class Utils {
    /**
     * Cached on first access and reused for every later call.
     */
    private static DisplayMetrics mDisplayMetrics;
    //100-900
    private static int[] weights = {100, 300, 400, 500, 700, 900};

    /**
     * According to the Uri to get the picture real address, content provider real address is different, here to do different treatment
     *
     * @param context
     * @param uri     Picture uri
     * @return
     */
    @SuppressLint("NewApi")
    public static String getRealPathFromUri(Context context, Uri uri) {
        // Stays null when no branch matches or the lookup finds no row.
        String filePath = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // if uri is document, get the document id
            String docId = DocumentsContract.getDocumentId(uri);
            if (isMediaDocument(uri)) {
                // The document id has the form "type:id", so "image:42" gives "42". An id without
                // a colon throws ArrayIndexOutOfBoundsException.
                String id = docId.split(":")[1];// get the document id
                String selection = "_id=?";
                String[] selectionArgs = {id};
                filePath = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
            } else if (isDownloadsDocument(uri)) {
                // An id that is not a number (such as "msf:42" or "raw:/...") gives null.
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    filePath = getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    LogUtil.e(Utils.class, "getRealPathFromUri " + uri + " " + e);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // if uri is content uri
            filePath = getDataColumn(context, uri, null, null);
        } else if ("file".equals(uri.getScheme())) {
            // if uri is file uri
            filePath = uri.getPath();
        }
        return filePath;
    }

    /**
     * Gets the real address of the picture using the uri and selectionArgs
     *
     * @param context
     * @param uri             Picture uri
     * @param selection       Selection clause
     * @param selectionArgs   Selection arguments
     * @return
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};
        String path = null;
        try {
            // Only the first row is read. Any exception is ignored and gives null, and the finally
            // block always closes the cursor.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                path = cursor.getString(index);
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Determine if the uri address corresponds to a MediaProvider content provider
     *
     * @param uri
     * @return
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Determine if the uri address corresponds to the DownloadsProvider content provider
     *
     * @param uri
     * @return
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * hide inputmethod
     *
     * @param context
     * @param view
     * @return
     */
    public static boolean hideSoftInput(Context context, View view) {
        // Returns the result of hideSoftInputFromWindow, and passing 0 as flags means no extra
        // hide conditions.
        return ((InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    /**
     * According to the weight of generating the corresponding map fonts
     *
     * @param weight Font weight
     * @return typeface name
     */
    public static String convertWeight2TypeFace(int weight) {
        //Translated to level node values: 0 to 5
        int level = convertWeight2Level(weight);
        // The level always falls in 0..5, so the default branch below can only be reached if
        // weights changes.
        int trueWeight = weights[level];
        String typeFace;
        switch (trueWeight) {
            case 100:
                typeFace = "Roboto-Thin.ttf";
                break;
            case 300:
                typeFace = "Roboto-Light.ttf";
                break;
            case 400:
                typeFace = "Roboto-Regular.ttf";
                break;
            case 500:
                typeFace = "Roboto-Medium.ttf";
                break;
            case 700:
                typeFace = "Roboto-Bold.ttf";
                break;
            case 900:
                typeFace = "Roboto-Black.ttf";
                break;
            default:
                typeFace = "Roboto-Thin.ttf";
                break;
        }
        return typeFace;
    }

    public static int getSmallViewWidth() {
        // This is two 10 dp margins.
        int margin = Utils.dp2Px(10) * 2;
        int space = Utils.dp2Px(13);
        int containerWidth = getDefaultDisplayMetrics().widthPixels - margin - space;
        // Divides before multiplying. For example, at width 1080 and density 3, margin 60 and
        // space 39 leave 981, and 981 / 5 * 2 = 392.
        return containerWidth / 5 * 2;
    }

    public static int getSmallViewHeight(Context context) {
        // Reads a unitless ratio of height to width from a dimen resource.
        float scaleHeight = context.getResources().getFloat(R.dimen.aod_item_ratio);
        return (int) (getSmallViewWidth() * scaleHeight);
    }


    public static boolean isCJKCharacter(int cp) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(cp);
        // Decides by Unicode block, so every code point in General Punctuation also counts as CJK.
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
                block == Character.UnicodeBlock.HANGUL_SYLLABLES ||
                block == Character.UnicodeBlock.HANGUL_JAMO ||
                block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO ||
                block == Character.UnicodeBlock.HIRAGANA ||
                block == Character.UnicodeBlock.KATAKANA ||
                block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS ||
                block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                block == Character.UnicodeBlock.GENERAL_PUNCTUATION;

    }

    /**
     * Is the control character, excluding the newline character
     *
     * @param cp code point
     * @return
     */
    public static boolean isControlCharactorNoLf(int cp) {
        return isControlCharactor(cp) && cp != '\n';
    }

    /**
     * Is the control character
     *
     * @param cp code point
     * @return
     */
    public static boolean isControlCharactor(int cp) {
        // Covers C0 controls (tab and CR included) and DEL, but not the C1 range 0x80-0x9F. Any
        // negative value also returns true.
        return cp < 0x20 || cp == 0x7F;
    }


    /**
     * Is it emoji
     *
     * @param cp code point
     * @return
     */
    public static boolean isEmojiCharacter(int cp) {
        // Tests whole ranges, so code points in 0x0300-0x03FF, 0x0600-0x06FF and 0x0C00-0x0C7F
        // also return true.
        return (0x0080 <= cp && cp <= 0x00BF)
                || (0x0300 <= cp && cp <= 0x03FF)
                || (0x0600 <= cp && cp <= 0x06FF)
                || (0x0C00 <= cp && cp <= 0x0C7F)
                || (0x1DC0 <= cp && cp <= 0x1DFF)
                || (0x1E00 <= cp && cp <= 0x1EFF)
                || (0x2000 <= cp && cp <= 0x209F)
                || (0x20D0 <= cp && cp <= 0x214F)
                || (0x2190 <= cp && cp <= 0x23FF)
                || (0x2460 <= cp && cp <= 0x25FF)
                || (0x2600 <= cp && cp <= 0x27EF) // Miscellaneous Symbols and Dingbats
                || (0x2900 <= cp && cp <= 0x29FF)
                || (0x2B00 <= cp && cp <= 0x2BFF)
                || (0x2C60 <= cp && cp <= 0x2C7F)
                || (0x2E00 <= cp && cp <= 0x2E7F) // Supplemental Punctuation
                || (0xA490 <= cp && cp <= 0xA4CF)
                || (0xE000 <= cp && cp <= 0xF8FF) // Private Use Area
                || (0xFE00 <= cp && cp <= 0xFE0F) // variation selector
                || (0xFE30 <= cp && cp <= 0xFE4F)
                || (0x1F000 <= cp && cp <= 0x1F02F) // Mahjong
                || (0x1F0A0 <= cp && cp <= 0x1F0FF) // Playing
                || (0x1F100 <= cp && cp <= 0x1F1FF) // Enclosed
                || (0x1F200 <= cp && cp <= 0x1F2FF) // Enclosed Ideographic Supplement
                || (0x1F300 <= cp && cp <= 0x1F5FF) // Miscellaneous Symbols and Pictographs
                || (0x1F600 <= cp && cp <= 0x1F64F) // Emoticons
                || (0x1F680 <= cp && cp <= 0x1F6FF) // Transport and Map Symbols
                || (0x1F910 <= cp && cp <= 0x1F96B)
                || (0x1F980 <= cp && cp <= 0x1F9E0)
                ;
    }


    /**
     * Whether the current display language is from right to left.
     *
     * @return
     */
    public static boolean isLayoutRtl() {
        // Uses the process default locale, not a view's or a context's configuration.
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Depending on the system configuration, the time is formatted in a 24-hour format when the system configuration is in 24-hour format. When you see am pm, pm removes the string
     *
     * @param context Context
     * @return String
     */
    public static String getHourMinformat(Context context) {
        //Depending on the system configuration, the time is formatted in 24-hour format when the system configuration is 24-hour format
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getTimeFormat(context);
        String timeString = sdf.toPattern();

        //pop up when time see am pm
        if (timeString.contains("a")) {
            // Removes every "a" in the pattern, including one inside quoted literal text. "h:mm a"
            // becomes "h:mm", and the hour still uses the 12-hour "h".
            timeString = timeString.replace("a", "");
            timeString = timeString.trim();
        }
        return timeString;
    }

    /**
     * Conversion between dp to px , according to the device screen
     *
     * @param dp
     * @return pixel
     */
    public static int dp2Px(int dp) {
        DisplayMetrics displayMetrics = getDefaultDisplayMetrics();
        // Adding 0.5 rounds non-negative results to the nearest pixel, for example 10 dp at
        // density 2.75 -> 28. Negative results are truncated toward zero.
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    /**
     * Conversion between dp to px , according to the device screen
     *
     * @param dp
     * @return pixel
     */
    public static float dp2Px(float dp) {
        DisplayMetrics displayMetrics = getDefaultDisplayMetrics();
        // No rounding, so fractional pixels are kept.
        return dp * displayMetrics.density;
    }

    /**
     * Conversion between  px to dp , according to the device screen
     *
     * @param px
     * @return
     */
    public static int px2Dp(int px) {
        DisplayMetrics displayMetrics = getDefaultDisplayMetrics();
        // For example, 100 px at density 3 -> 33.83 -> 33.
        return (int) (px / displayMetrics.density + 0.5f);
    }

    public static DisplayMetrics getDefaultDisplayMetrics() {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = SubScreenUiApplication.sInstance.getResources().getDisplayMetrics();
        }
        return mDisplayMetrics;
    }

    /**
     * Converts a level to the corresponding font weight
     *
     * @param level Level node value: 0 to 5
     * @return font weight, the lowest weight for an out-of-range level
     */
    public static int convertLevel2Weight(int level) {
        int trueWeight;
        // Any level outside 0..5 falls back to weights[0], which is 100.
        if (level >= 0 && level < weights.length) {
            trueWeight = weights[level];
        } else {
            trueWeight = weights[0];
        }
        return trueWeight;
    }

    /**
     * Converts a font weight to the level of the nearest supported weight
     *
     * @param weight Font weight
     * @return level node value: 0 to 5
     */
    public static int convertWeight2Level(int weight) {
        int level = 0;
        int distance = Integer.MAX_VALUE;
        int i = 0;
        for (int w : weights) {
            int d = Math.abs(weight - w);
            // Strict "<" makes a tie go to the lower level, so 200 -> 0 and 600 -> 3. Values above
            // 900 end at level 5.
            if (d < distance) {
                distance = d;
                level = i;
            }
            i++;
        }
        return level;
    }

    public static boolean isUiThread(Thread thread) {
        // Compares thread identity with the main looper's thread.
        return thread == Looper.getMainLooper().getThread();
    }
}

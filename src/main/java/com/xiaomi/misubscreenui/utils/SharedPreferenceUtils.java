/*
 * Wraps one private preferences file that holds notification count settings, the last states of
 * two toggles, an edit counter, and any int or boolean values stored under caller-chosen keys.
 * Each call opens the file through the given context. Every writer commits with apply, so reads in
 * this process see the new value at once while the disk write happens in the background. The
 * generic key methods share the file with the named keys, so passing one of those key strings
 * reads or overwrites the same entry.
 */
package com.xiaomi.misubscreenui.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferenceUtils {
    private static final String TAG = "SharedPreferenceUtils";
    /**
     * All methods read and write this single file name in private mode.
     */
    private static final String SHAREPRENFERENCE_NAME = "sharefile";
    private static final String SHOW_NOTIFICATION_COUNTS = "show_notification_counts";
    private static final String LAST_SUB_SWITCH_STATE = "last_sub_switch_state";
    private static final String LAST_SUB_DOUBLE_CLICK_STATE = "last_sub_double_click_state";
    private static final String SUB_SCREEN_EDIT_PIC_COUNT = "sub_screen_edit_pic_count";

    private SharedPreferenceUtils() {
    }

    private static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(SHAREPRENFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static Set<String> getNotificationNeedShowCount(Context context) {
        // Falls back to a fresh empty set when nothing is stored. The platform's returned set
        // should not be modified in place, so copy it before editing and save the copy through
        // setNotificationShowCount.
        return getDefaultSharedPreferences(context)
                .getStringSet(SHOW_NOTIFICATION_COUNTS, new HashSet<String>());
    }

    public static void setNotificationShowCount(Context context, Set<String> counts) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putStringSet(SHOW_NOTIFICATION_COUNTS, counts);
        editor.apply();
    }

    public static void setIntParams(Context context, String key, int value) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getIntParams(Context context, String key, int defaultValue) {
        return getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void setBooleanParams(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBooleanParams(Context context, String key, boolean defaultValue) {
        return getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setLastSubSwitchSettingsState(Context context, boolean isOpen) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putBoolean(LAST_SUB_SWITCH_STATE, isOpen);
        editor.apply();
    }

    public static boolean isLastSubSwitchSettingsState(Context context) {
        // Defaults to true when never saved, as isLastDoubleClickState does; the edit count
        // defaults to 0.
        return getDefaultSharedPreferences(context).getBoolean(LAST_SUB_SWITCH_STATE, true);
    }

    public static void setLastDoubleClickState(Context context, boolean isOpen) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putBoolean(LAST_SUB_DOUBLE_CLICK_STATE, isOpen);
        editor.apply();
    }

    public static boolean isLastDoubleClickState(Context context) {
        return getDefaultSharedPreferences(context).getBoolean(LAST_SUB_DOUBLE_CLICK_STATE, true);
    }

    public static void setEditPicCount(Context context, int count) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putInt(SUB_SCREEN_EDIT_PIC_COUNT, count);
        editor.apply();
    }

    public static int getEditPicCount(Context context) {
        return getDefaultSharedPreferences(context).getInt(SUB_SCREEN_EDIT_PIC_COUNT, 0);
    }
}

/*
 * Serves a read-only search index of the settings screens in this package. Each query builds rows
 * of title, intent action, target package and target class, which a searcher can use to open the
 * matching activity. query calls prepareData on every request, so titles follow the strings
 * resolved at that moment, and the uri, projection, selection and sort arguments are ignored. The
 * type and write methods return null or zero and change nothing. Rows exist only on one device
 * build; on any other device every query returns an empty cursor.
 */
package com.xiaomi.misubscreenui.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.misubscreenui.R;

import java.util.ArrayList;
import java.util.List;

import miui.os.Build;

public class SettingsSearchProvider extends ContentProvider {
    /**
     * Fully qualified activity class names written to the intentTargetClass column of each row.
     */
    public static final String ACTIVITY_AOD =
            "com.xiaomi.misubscreenui.light.aod.AodSettingsActivity";
    public static final String ACTIVITY_MAIN =
            "com.xiaomi.misubscreenui.SubscreenSettingsActivity";

    public SettingsSearchProvider() {
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] projection,
                        @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Column names come from SearchContract. The four names added below must exist in that
        // array, since RowBuilder.add(String, Object) skips any name not in the cursor's columns.
        MatrixCursor cursor = new MatrixCursor(SearchContract.SEARCH_RESULT_COLUMNS);
        // Each RawData becomes exactly one row, in list order.
        List<RawData> rawDataList = prepareData();
        for (RawData data : rawDataList) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            builder.add("title", data.title);
            builder.add("intentAction", data.intentAction);
            builder.add("intentTargetPackage", data.intentTargetPackage);
            builder.add("intentTargetClass", data.intentTargetClass);
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri,
        @Nullable ContentValues values,
        @Nullable String selection,
        @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * Builds the entries fresh on each call and resolves titles through getContext(), so it must
     * run only after the provider is attached to a context. Six entries are produced only when the
     * device build name equals "star"; otherwise the list stays empty. Five entries target the
     * main settings activity with the MAIN action and differ only in title, so a hit on any of
     * those sections opens the same screen.
     */
    public List<RawData> prepareData() {
        List<RawData> data = new ArrayList<>();
        if ("star".equals(Build.DEVICE)) {
            RawData mainData = new RawData(getContext().getString(R.string.app_name),
                "android.intent.action.MAIN", getContext().getPackageName(), ACTIVITY_MAIN);
            RawData switchSettingsData = new RawData(
                getContext().getString(R.string.subscreen_switch_title),
                "android.intent.action.MAIN", getContext().getPackageName(), ACTIVITY_MAIN);
            RawData clickSettingsData = new RawData(
                getContext().getString(R.string.subscreen_switch_content),
                "android.intent.action.MAIN", getContext().getPackageName(), ACTIVITY_MAIN);
            RawData wakeupSettingsData = new RawData(
                getContext().getString(R.string.subscreen_wakeup_title), "android.intent.action.MAIN",
                getContext().getPackageName(), ACTIVITY_MAIN);
            RawData otherSettingsData = new RawData(
                getContext().getString(R.string.subscreen_other_wilderness_title),
                "android.intent.action.MAIN", getContext().getPackageName(), ACTIVITY_MAIN);
            // The style entry targets the other activity and carries an empty action string rather
            // than MAIN, so only its package and class identify the target.
            RawData aodSettingsData = new RawData(
                getContext().getString(R.string.subscreen_settings_style),
                "", getContext().getPackageName(), ACTIVITY_AOD);
            // Add order sets row order: the style entry comes second, although it is built last.
            data.add(mainData);
            data.add(aodSettingsData);
            data.add(switchSettingsData);
            data.add(clickSettingsData);
            data.add(wakeupSettingsData);
            data.add(otherSettingsData);
        }
        return data;
    }

    /**
     * Holder for one row's four column values; the fields map one-to-one onto the column names
     * used in query.
     */
    private static class RawData {
        String title;
        String intentAction;
        String intentTargetPackage;
        String intentTargetClass;

        public RawData(String title,
                       String intentAction,
                       String intentTargetPackage,
                       String intentTargetClass) {
            this.title = title;
            this.intentAction = intentAction;
            this.intentTargetPackage = intentTargetPackage;
            this.intentTargetClass = intentTargetClass;
        }
    }
}

/*
 * Registers SettingsSearchProvider under its authority with Robolectric, queries it through a
 * ContentResolver, and checks the title and intent columns of the rows. Registration happens
 * inside query(), after any device change a test makes with ShadowBuild.
 */
package com.xiaomi.misubscreenui.utils;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.xiaomi.misubscreenui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The settings search rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSearchProviderTest {

    /**
     * The provider is registered under this URI's authority; the settings path is what the query
     * asks for.
     */
    private static final Uri URI = Uri.parse("content://com.xiaomi.misubscreenui.search/settings");

    private Cursor query() {
        Robolectric.setupContentProvider(SettingsSearchProvider.class, "com.xiaomi.misubscreenui.search");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        return resolver.query(URI, null, null, null, null);
    }

    private static String cell(Cursor c, String column) {
        // getColumnIndexOrThrow makes a missing column fail the test with an exception instead of
        // reading index -1.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void queryReturnsTitlesAndTargets() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        try (Cursor c = query()) {
            // Six rows on the default test device; the first, second and last rows are checked
            // below.
            assertEquals(6, c.getCount());
            c.moveToFirst();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), cell(c, "title"));
            assertEquals("android.intent.action.MAIN", cell(c, "intentAction"));
            assertEquals(pkg, cell(c, "intentTargetPackage"));
            assertEquals(SettingsSearchProvider.ACTIVITY_MAIN, cell(c, "intentTargetClass"));
            c.moveToNext();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.subscreen_settings_style),
                    cell(c, "title"));
            // The style row has an empty action, so it is reached by its target class alone.
            assertEquals("", cell(c, "intentAction"));
            assertEquals(SettingsSearchProvider.ACTIVITY_AOD, cell(c, "intentTargetClass"));
            c.moveToLast();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.subscreen_other_wilderness_title),
                    cell(c, "title"));
        }
    }

    @Test
    public void otherDevicesGetNoRows() {
        // With the device name changed, the cursor still has its four columns but no rows.
        ShadowBuild.setDevice("other");
        try (Cursor c = query()) {
            assertEquals(4, c.getColumnCount());
            assertEquals(0, c.getCount());
        }
    }
}

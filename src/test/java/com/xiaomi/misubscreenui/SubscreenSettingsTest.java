/*
 * Tests of the settings screen on SubscreenSettingsActivity, operated through its preference rows
 * as a user would, checking the Settings.System values the clicks write. open() builds the
 * activity and returns the SubscreenSettings fragment from its preference container. row() scrolls
 * the list to a preference key so that row's view is bound, then returns it for clicking. The
 * tests cover the switch and timeout rows, a restart after switching off, and the confirm dialog
 * in front of the super-save box.
 */
package com.xiaomi.misubscreenui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/** The settings screen on its host activity. */
@RunWith(RobolectricTestRunner.class)
public class SubscreenSettingsTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private SubscreenSettings open() {
        SubscreenSettingsActivity activity =
                Robolectric.buildActivity(SubscreenSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SubscreenSettings) activity.getSupportFragmentManager()
                .findFragmentById(R.id.preference_container);
    }

    private View row(SubscreenSettings fragment, String key) {
        RecyclerView list = fragment.getListView();
        // The preference list's adapter implements PreferencePositionCallback, which maps a
        // preference key to its adapter position.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(key);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the list is
        // scrolled and the looper idled first.
        list.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    @Test
    public void switchAndTimeoutRowsWriteTheirSettings() {
        SubscreenSettings fragment = open();
        // Reads the current state instead of assuming one, so the expected value after one click
        // is its opposite.
        boolean wasOn = Settings.System.getInt(mResolver, "subscreen_switch", 0) == 1;

        row(fragment, "subscreen_switch").performClick();
        assertEquals(wasOn ? 0 : 1, Settings.System.getInt(mResolver, "subscreen_switch", -1));

        // Choose the third timeout entry (30 seconds) in the list dialog.
        row(fragment, "subscreen_mode").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list dialog is an appcompat AlertDialog, and its ListView is where the choice is
        // clicked.
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 is the third entry; the test expects it to write 30000 ms.
        choices.performItemClick(choices.getChildAt(2), 2, choices.getItemIdAtPosition(2));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(30000, Settings.System.getInt(mResolver, "subscreen_display_time", -1));
        // The row is looked up again after the dialog closes, so the summary is read from its
        // current bound view.
        TextView summary = row(fragment, "subscreen_mode").findViewById(R.id.text_right);
        assertEquals(fragment.getString(R.string.subscreen_time_summary, "30 seconds"),
                summary.getText().toString());
    }

    @Test
    public void switchOffKeepsDoubleClickWakeOffAcrossARestart() {
        // Uses the defaults from the first start, where the switch is on, so one click turns it
        // off.
        SubscreenSettings fragment = open();
        // On by the first start's defaults; turning it off also turns double-click wake off.
        row(fragment, "subscreen_switch").performClick();
        // Calling onCreate again acts as an app restart. The assertions need start-up not to write
        // either key back to 1.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(0, Settings.System.getInt(mResolver, "subscreen_switch", -1));
        assertEquals(0, Settings.System.getInt(mResolver, "subscreen_gesture_wakeup", -1));
    }

    @Test
    public void superSaveBoxStaysUncheckedBehindConfirmDialog() {
        // The property and an enabled SOS with one contact are set before opening; under these
        // conditions the test expects the click to bring up the confirm dialog.
        ShadowSystemProperties.override("persist.sys.subscreen_function", "1");
        Settings.Secure.putInt(mResolver, "key_miui_sos_enable", 1);
        Settings.Secure.putString(mResolver, "key_miui_sos_emergency_contacts", "10086");
        SubscreenSettings fragment = open();

        row(fragment, "subscreen_super_power_save_mode").performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(fragment.getString(R.string.subscreen_other_dialog_title),
                shadowOf(dialog).getTitle().toString());
        CheckBoxPreference box = fragment.findPreference("subscreen_super_power_save_mode");
        // The box stays unchecked while the dialog waits for the user's answer.
        assertFalse(box.isChecked());
    }
}

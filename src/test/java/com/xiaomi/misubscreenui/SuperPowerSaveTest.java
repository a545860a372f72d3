/*
 * Tests that enter super power-save through SuperPowerProgressActivity, page through the
 * super-save pager on the home activity, and leave it by holding the exit page's button. In the
 * home fragment manager, tag "0" holds the clock fragment and tag "1" the super-save fragment; the
 * tests wait for one to replace the other. waitFor mixes real sleeps with simulated looper time so
 * the progress countdown and the hold can finish. Tests that change the JVM-wide default handler
 * or time zone put them back in finally blocks.
 */
package com.xiaomi.misubscreenui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.xiaomi.misubscreenui.utils.PowerUtils;
import com.xiaomi.misubscreenui.view.NewAodFragment;
import com.xiaomi.misubscreenui.view.SPSFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Entering super power-save through the progress screen and leaving it from the exit page. */
@RunWith(RobolectricTestRunner.class)
public class SuperPowerSaveTest {

    private static void waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // Bounded by wall-clock time, not looper time, because each round also sleeps in real
        // time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Each round moves the main looper 50 ms of simulated time, then sleeps 50 ms so other
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // Reached only when the condition stayed false for the whole timeout.
        fail("timed out");
    }

    @Test
    public void progressOpensSosPagerAndHoldingExitBringsClockBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putInt(resolver, "key_miui_sos_enable", 1);
        // Two contacts separated by ';' give four pages: the clock, one per contact, and the exit
        // page.
        Settings.Secure.putString(resolver, "key_miui_sos_emergency_contacts", "10086;10010");

        ActivityController<SubScreenMainActivity> home =
                Robolectric.buildActivity(SubScreenMainActivity.class).setup();
        FragmentManager fm = home.get().getSupportFragmentManager();
        shadowOf(Looper.getMainLooper()).idle();
        // Before super-save, tag "0" is the clock fragment.
        assertTrue(fm.findFragmentByTag("0") instanceof NewAodFragment);

        ActivityController<SuperPowerProgressActivity> progress =
                Robolectric.buildActivity(SuperPowerProgressActivity.class).setup();
        // Waits for both the progress screen finishing and the super-save fragment appearing, up
        // to 6 seconds.
        waitFor(() -> progress.get().isFinishing() && fm.findFragmentByTag("1") != null, 6000);

        assertTrue(PowerUtils.isSuperSaveModeOn(app));
        Fragment sps = fm.findFragmentByTag("1");
        assertTrue(sps instanceof SPSFragment);
        ViewPager2 pager = sps.requireView().findViewById(R.id.view_pager);
        // clock, two contacts, exit
        assertEquals(4, pager.getAdapter().getItemCount());
        // Page 1 is the first contact, so its name is "10086".
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = pager.findViewById(R.id.light_phone_textview);
        assertEquals("10086", name.getText().toString());

        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Only ACTION_DOWN is sent, with no up, so the button stays held; the waitFor after it
        // gives the hold up to 6 seconds to end super-save.
        pager.findViewById(R.id.cancel_ic_layout)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> fm.findFragmentByTag("0") != null, 6000);

        assertFalse(PowerUtils.isSuperSaveModeOn(app));
        assertTrue(fm.findFragmentByTag("0") instanceof NewAodFragment);
        home.pause().stop().destroy();
    }

    @Test
    public void recreatedProgressScreenEndsWithoutACrash() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from threads with no handler of their own instead of letting them
        // pass unseen; the finally block restores the old handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // A rotation recreates the screen while the first countdown still runs.
            ActivityController<SuperPowerProgressActivity> progress =
                    Robolectric.buildActivity(SuperPowerProgressActivity.class).setup();
            // Recreates the screen while the first instance's countdown is still running.
            progress.recreate();
            waitFor(() -> progress.get().isFinishing(), 6000);
            // Half a second more of real time gives a late callback from the first instance a
            // chance to run and throw.
            Thread.sleep(500);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void sosClockShowsTwelveAtNoonAndACancelledHoldDoesNotExit() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TimeZone zone = TimeZone.getDefault();
        // The mode is set before home starts, so tag "1" already holds the super-save fragment
        // after the first idle.
        PowerUtils.setKeySubscreenSuperPowerSaveMode(app, 1);
        ActivityController<SubScreenMainActivity> home =
                Robolectric.buildActivity(SubScreenMainActivity.class).setup();
        try {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment sps = home.get().getSupportFragmentManager().findFragmentByTag("1");
            ViewPager2 pager = sps.requireView().findViewById(R.id.view_pager);
            // the clock's minute tick in a zone where it is now half past twelve
            TimeZone.setDefault(new SimpleTimeZone((int) (45_000_000L - System.currentTimeMillis() % 86_400_000L), "noon"));
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            // Fires the earliest scheduled alarm; the test expects it to be the clock's minute
            // tick.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            TextView hour = pager.findViewById(R.id.clock_hour);
            // At 12:30 the hour reads "12" in both 12- and 24-hour formats.
            assertEquals("12", hour.getText().toString());

            // the system cancels a hold on the exit page: no exit three seconds on
            pager.setCurrentItem(pager.getAdapter().getItemCount() - 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            View exit = pager.findViewById(R.id.cancel_ic_layout);
            exit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // The system cancel arrives 10 ms after the press.
            exit.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 0, 0, 0));
            // Runs 3.5 seconds of real and looper time, longer than the three-second hold, before
            // checking.
            long end = System.currentTimeMillis() + 3500;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            assertTrue(PowerUtils.isSuperSaveModeOn(app));
            // The pager takes swipes again after the cancelled hold.
            assertTrue(pager.isUserInputEnabled());
        } finally {
            TimeZone.setDefault(zone);
            home.pause().stop().destroy();
        }
    }
}

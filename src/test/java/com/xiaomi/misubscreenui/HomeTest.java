/*
 * Robolectric tests that start the rear-screen home activity and check what it does: the default
 * settings the app writes at start-up, the boot launch onto display 2, the clock page's minute
 * ticks, the switch to the super-save page, the battery text, and the double-tap that reaches the
 * power binder. Before each test's app sets itself up, FreshStart drops the cached "power" binder.
 * RecordingBinder is installed as Binder's shadow and logs the transact codes sent to that
 * service. Tests move time by idling the main looper and move the clock by changing the JVM's
 * default time zone. tearDown puts back the zone and ends any activity that startHome started.
 */
package com.xiaomi.misubscreenui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.xiaomi.misubscreenui.light.aod.AODSettings;
import com.xiaomi.misubscreenui.light.aod.battery.BatteryStatus;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.util.CategoryPrefs;
import com.xiaomi.misubscreenui.light.aod.view.OneLineRelativeLayout;
import com.xiaomi.misubscreenui.utils.PowerManagerProxy;
import com.xiaomi.misubscreenui.view.NewAodFragment;
import com.xiaomi.misubscreenui.view.SPSFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** Start-up, boot launch, rear-screen home, AOD battery, power binder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HomeTest.FreshStart.class, shadows = HomeTest.RecordingBinder.class)
public class HomeTest {

    /** Each test's app starts as a new process would: a new proxy of the host's "power" binder (Robolectric keeps it). */
    public static class FreshStart extends StarApplication {
        @Override
        public void onCreate() {
            // Reads Robolectric's static service table by its field name; it is keyed by service
            // name, so the power entry is looked up with Context.POWER_SERVICE.
            Map<String, ?> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
            // Clearing the cached binder on the power entry gives this test's app a new power
            // proxy instead of the one an earlier test's app held.
            ReflectionHelpers.setField(services.get(Context.POWER_SERVICE), "cachedBinder", null);
            // The clearing comes before super.onCreate, so the set-up in StarApplication and in
            // the app already sees the new binder.
            super.onCreate();
        }
    }

    /** Records the codes sent to the host's "power" service binder. */
    @Implements(Binder.class)
    public static class RecordingBinder extends ShadowBinder {
        /**
         * Robolectric makes one shadow per Binder object, so the list is static and shared across
         * all binders and tests; a test clears it just before the step it measures.
         */
        static final List<Integer> sPowerCodes = new ArrayList<>();
        /**
         * Robolectric injects the Binder object this shadow stands for.
         */
        @RealObject
        private Binder mReal;

        @Implementation
        @Override
        protected boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // An identity check against the registered "power" binder ignores transactions on
            // every other binder.
            if (mReal == ServiceManager.getService("power")) {
                sPowerCodes.add(code);
            }
            // The code is recorded before the call is forwarded, so it is logged even if the real
            // transact throws.
            return super.transact(code, data, reply, flags);
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Captured before any test changes it. TimeZone.setDefault is JVM-wide, so without tearDown
     * restoring it a shifted zone would carry into later tests.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private ActivityController<SubScreenMainActivity> mHome;

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        // Only startHome sets mHome, so tests that build no activity skip the lifecycle teardown.
        if (mHome != null) {
            mHome.pause().stop().destroy();
        }
    }

    private SubScreenMainActivity startHome() {
        // setup() drives the activity through create, start and resume to visible; the idle after
        // it runs work posted during that, such as fragment transactions.
        mHome = Robolectric.buildActivity(SubScreenMainActivity.class).setup();
        idle();
        return mHome.get();
    }

    private static void idle() {
        // Runs only tasks that are due now; delayed tasks need idleFor to advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the clock page's per-minute alarm. */
    private void fireClockTick() {
        // Robolectric's AlarmManager stores alarms rather than firing them on time, so the test
        // fires them by hand.
        ShadowAlarmManager alarms = shadowOf(mApp.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The tag match picks out the clock page's alarm and leaves any other scheduled alarm
            // unfired.
            if ("AodViewpagerAdapter".equals(alarm.getTag())) {
                alarms.fireAlarm(alarm);
            }
        }
        // Lets UI updates posted by the alarm's listener finish before the caller reads the views.
        idle();
    }

    private Fragment shownFragment() {
        // Returns the fragment now in the root container, which is how the tests tell which page
        // home chose.
        return mHome.get().getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    @Test
    public void firstStartWritesDefaults() {
        // No activity is started: the values must come from application start-up alone. The
        // default of -1 tells an unset key apart from a written 0.
        ContentResolver cr = mApp.getContentResolver();
        assertEquals(1, Settings.System.getInt(cr, "subscreen_switch", -1));
        assertEquals(1, Settings.System.getInt(cr, "subscreen_gesture_wakeup", -1));
        assertEquals(0, Settings.System.getInt(cr, "subscreen_switch_show_notification_content", -1));
        assertEquals(15000, Settings.System.getInt(cr, "subscreen_display_time", -1));
    }

    @Test
    public void bootStartsHomeOnTheRearDisplay() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Takes the next intent from the app's started-activity queue together with its options
        // bundle, which carries the launch display.
        ShadowActivity.IntentForResult started = shadowOf(mApp).getNextStartedActivityForResult();
        assertEquals(SubScreenMainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue((started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Display 2 is the rear screen that StarApplication adds as its second display.
        assertEquals(2, ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
    }

    @Test
    public void homeShowsTheClockAndTicksEachMinute() {
        // A fixed zero offset lets the later switch to GMT+00:01 move the shown minute by exactly
        // one.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+00:00"));
        SubScreenMainActivity home = startHome();
        assertTrue(shownFragment() instanceof NewAodFragment);
        TextView minute = home.findViewById(R.id.clock_minute);
        String before = minute.getText().toString();
        // The expected minute is read from Calendar in the same default zone, so the check holds
        // at any real time.
        assertEquals(String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE)), before);

        // Once the music page exists, the minute tick must still reach the clock page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager2 pager = home.findViewById(R.id.view_pager);
        // Jumps to page 1 without a smooth scroll, so the clock page is off screen when the tick
        // fires.
        pager.setCurrentItem(1, false);
        idle();
        // Shifting the zone by one minute makes the next tick show a different minute without
        // waiting real time.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+00:01"));
        fireClockTick();
        assertEquals(String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE)), minute.getText().toString());
        // Guards against a tick that never arrived. For example, at 10:59 GMT "before" is "59" and
        // the new text must be "00".
        assertNotEquals(before, minute.getText().toString());
    }

    @Test
    public void onelineClockColourFollowsTheTimeOfDayOnEachTick() {
        // The one-line category and its JSON, with the colour-along-time flag, are stored before
        // start so home builds the one-line layout.
        CategoryPrefs.putString(mApp, AODSettings.AOD_CATEGORY_NAME, CategoryConstants.CATEGORY_ONELINE);
        CategoryPrefs.putString(mApp, CategoryConstants.CATEGORY_ONELINE, "{\"is_change_color_alongtime\":true}");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+00:00"));
        SubScreenMainActivity home = startHome();
        OneLineRelativeLayout gradient = home.findViewById(R.id.gradient_layout);
        // Keeps the drawable instance itself: assertNotSame compares identity, so the tick must
        // install a new drawable object.
        Drawable noon = gradient.getGradientOverlayDrawable();
        // Twelve hours on, the time-of-day gradient is another one.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
        // Twelve hours on from noon is midnight, so the time-of-day gradient differs.
        fireClockTick();
        assertNotSame(noon, gradient.getGradientOverlayDrawable());
    }

    @Test
    public void homeSwitchesToSuperSavePageWhenTheModeIsOn() {
        startHome();
        // The mode is written after home has started. The pause and resume that follow are what
        // make it show the super-save page.
        Settings.System.putInt(mApp.getContentResolver(), "subscreen_super_power_save_mode", 1);
        mHome.pause().resume();
        idle();
        assertTrue(shownFragment() instanceof SPSFragment);
    }

    @Test
    public void batteryBroadcastChangesTheAodBatteryText() {
        SubScreenMainActivity home = startHome();
        // A sticky broadcast stays stored, so receivers registered later also get it; the idle
        // after it delivers it on the main looper.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        idle();
        View battery = home.findViewById(R.id.battery_container);
        TextView digits = battery.findViewById(R.id.aod_battery_digital);
        // Level 57 is shown as "57%".
        assertEquals("57%", digits.getText().toString());
    }

    @Test
    public void batteryStatusAskedBeforeTheFirstBroadcastIsHandledCarriesItsValues() {
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // asked before the main looper hands the broadcast to the controller
        List<BatteryStatus> got = new ArrayList<>();
        // Called before the main looper delivers the broadcast. got.get(0) right after the call
        // requires the callback to run at once, with level 64 and charging from the sticky intent.
        SubScreenUiApplication.getBatteryController().notifyBatteryStatus(mApp, got::add);
        assertEquals(64, got.get(0).level);
        assertTrue(got.get(0).isCharging());
    }

    @Test
    public void doubleTapTurnsTheSubScreenOffThroughThePowerBinder() {
        SubScreenMainActivity home = startHome();
        // Drops codes logged during start-up so only the gesture's calls are counted.
        RecordingBinder.sPowerCodes.clear();
        for (int i = 0; i < 2; i++) {
            // Read anew on each pass because idleFor advances uptime between the taps.
            long t = SystemClock.uptimeMillis();
            // Each tap is a down and an up 50 ms apart at (50, 50), then 100 ms of looper time.
            // That puts the second tap about 100 ms after the first.
            home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // An extra 500 ms lets any delayed double-tap handling run before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Exactly one transaction: a repeated turn-off call would fail this.
        assertEquals(1, RecordingBinder.sPowerCodes.size());
        assertEquals(PowerManagerProxy.CODE_TURN_OFF_SUB_DISPLAY, (int) RecordingBinder.sPowerCodes.get(0));
    }
}

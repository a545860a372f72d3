/*
 * Starts the main activity under Robolectric after a sticky battery broadcast and lets the main
 * looper run. It then prints the fragment in root_container, the clock and date texts and the
 * battery text, and tears the activity down. It asserts nothing; its output is for reading.
 */
package com.xiaomi.misubscreenui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app on a "star" host (the real Application, then SubScreenMainActivity) and
 * prints what the rear-screen home shows. Run with {@code mvn -B test -Dtest=HomeStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The host's battery, as the system reports it: 80 %, charging over USB.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // setup() drives create, start and resume and makes the activity visible.
        ActivityController<SubScreenMainActivity> controller =
                Robolectric.buildActivity(SubScreenMainActivity.class).setup();
        // Runs work that the start posted to the main looper, so views hold their first values
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        SubScreenMainActivity home = controller.get();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.root_container);
        System.out.println("=== rear-screen home on device \"" + android.os.Build.DEVICE + "\"");
        System.out.println("fragment: " + shown.getClass().getSimpleName());
        System.out.println("clock:    " + text(home, R.id.clock_hour) + ":" + text(home, R.id.clock_minute)
                + "  " + text(home, R.id.date));
        TextView battery = home.findViewById(R.id.battery_container).findViewById(R.id.aod_battery_digital);
        System.out.println("battery:  " + battery.getText());
        // Walks the rest of the lifecycle so onPause, onStop and onDestroy run.
        controller.pause().stop().destroy();
    }

    /**
     * Returns "-" for a missing view instead of failing on null.
     */
    private static String text(SubScreenMainActivity home, int id) {
        TextView view = home.findViewById(id);
        return view == null ? "-" : view.getText().toString();
    }
}

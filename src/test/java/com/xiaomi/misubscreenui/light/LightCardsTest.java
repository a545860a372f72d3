/*
 * Tests of the card chain on display 2: notifications are fed straight into the notification
 * service of LightMessageManager, broadcasts report voice float state and camera state, and
 * touches go to the card window's root. setUp creates the conditions for cards: main screen not
 * interactive, rear face up, notification content on, and three installed packages, of which the
 * tests expect two to produce cards. SubScreenPowerBinder answers the sub-screen power query from
 * a static flag. card() reads the last view the display-2 window manager holds, so every assertion
 * sees the card on top.
 */
package com.xiaomi.misubscreenui.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.BackgroundThread;
import com.xiaomi.misubscreenui.light.service.LightNotificationService;
import com.xiaomi.misubscreenui.light.widget.PopOutAnimView;
import com.xiaomi.misubscreenui.utils.OrientationChecker;
import com.xiaomi.misubscreenui.utils.PowerManagerProxy;
import com.xiaomi.misubscreenui.utils.ReflectHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** The card chain: notification, alarm and voice cards on the sub display, their gates and gestures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the animated voice icon as on a device
@Config(shadows = LightCardsTest.SubScreenPowerBinder.class)
public class LightCardsTest {
    private static final String FLOAT_STATE_CHANGED = "com.miui.voiceassist.intent.action.FLOAT_STATE_CHANGED";

    /** The host's power service answers the sub-screen state query: on while subScreenOn is set. */
    @Implements(Binder.class)
    public static class SubScreenPowerBinder extends ShadowBinder {
        /**
         * Static because shadows are per Binder object; setUp sets it back to false before each
         * test.
         */
        static boolean subScreenOn;

        @Implementation
        @Override
        protected boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only the sub-screen state query is intercepted, and only while the flag is set; all
            // other codes go to the default shadow.
            if (code == PowerManagerProxy.CODE_GET_SUB_SCREEN_POWER_STATE && subScreenOn) {
                reply.writeInt(1);
                // Rewinds the reply so the caller's first readInt returns the 1 just written.
                reply.setDataPosition(0);
                return true;
            }
            return super.transact(code, data, reply, flags);
        }
    }

    private Application app;
    private LightMessageManager manager;
    private WindowManager subWindowManager;
    private int postId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SubScreenPowerBinder.subScreenOn = false;
        // The window manager is taken from a display-2 context; card() reads the views that
        // manager records.
        subWindowManager = (WindowManager) app.createDisplayContext(
                app.getSystemService(DisplayManager.class).getDisplay(2)).getSystemService(Context.WINDOW_SERVICE);
        // Main screen off, rear screen facing up: the conditions for cards.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // Fetched after the power state is set, on the app whose singletons StarApplication reset
        // at start.
        manager = LightMessageManager.getInstance(app);
        // Sets the field directly, so no orientation sensor input is needed.
        OrientationChecker.getInstance(app).mIsBackFaceUp = true;
        Settings.System.putInt(app.getContentResolver(), "subscreen_switch_show_notification_content", 1);
        for (String pkg : new String[]{"com.android.email", "com.android.deskclock", "com.example.unlisted"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Runs the background looper's queued work, which registers the settings observers that
        // later tests rely on.
        shadowOf(BackgroundThread.getHandler().getLooper()).idle(); // settings observers registered
    }

    private void post(String pkg, String channel, int flags, CharSequence title, CharSequence text) throws Exception {
        Notification n = new Notification.Builder(app, channel).setContentTitle(title).setContentText(text).build();
        n.flags = flags;
        // Pre-increment gives each post a new notification id, with post time postId*1000.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, ++postId, null, 1000, 0, n,
                UserHandle.getUserHandleForUid(0), null, postId * 1000L);
        // The manager's private service field is read by reflection. onListenerConnected runs
        // before each post, and the 1-second idle lets the card's entry finish.
        LightNotificationService service = (LightNotificationService) ReflectHelper.getFieldValue(manager, "notificationService");
        service.onListenerConnected();
        service.onNotificationPosted(sbn);
        idle(1000);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The card window's root on the sub display, or null when no card is shown. */
    private ViewGroup card() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(subWindowManager)).getViews();
        // The last view in the list is the most recently added, that is the card on top.
        return views.isEmpty() ? null : (ViewGroup) views.get(views.size() - 1);
    }

    private String text(int id) {
        return ((TextView) card().findViewById(id)).getText().toString();
    }

    private void touch(int action, float x, long time) {
        // Only x varies; y is fixed at 150.
        MotionEvent e = MotionEvent.obtain(0, time, action, x, 150, 0);
        card().dispatchTouchEvent(e);
        // The event is recycled once the card has handled it.
        e.recycle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle(1000);
    }

    @Test
    public void notificationsOfListedAppsBecomeCardsAndHigherLevelDisplacesLower() throws Exception {
        // com.example.unlisted is installed but produces no card.
        post("com.example.unlisted", "c", 0, "Spam", "Buy now");
        assertNull(card());

        post("com.android.email", "c", 0, "Alice", "Lunch at noon");
        assertEquals("Alice", text(R.id.base_anim_single_tv));
        assertEquals("Lunch at noon", text(R.id.msgtext_base_anim_single_tv));

        // The alarm (level 20) displaces the notification (level 10).
        post("com.android.deskclock", "channel_id_deskclock_alarm", 99, "Alarm", "Wake up");
        // Flags 99 on the alarm-clock channel make an alarm card of type 107.
        assertEquals(107, manager.getCurrentMessage().lightMsgType);
        assertEquals("Wake up", text(R.id.light_alarminfo_textview));
        // The notification's title view is gone from the top card once the alarm has replaced it.
        assertNull(card().findViewById(R.id.base_anim_single_tv));
    }

    @Test
    public void styledTitleAndTextShowAndTheIconMaskEndsItsSlideInPlace() throws Exception {
        SpannableString title = new SpannableString("Alice");
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        post("com.android.email", "c", 0, title, new SpannableString("Lunch at noon"));
        assertEquals("Alice", text(R.id.base_anim_single_tv));
        assertEquals("Lunch at noon", text(R.id.msgtext_base_anim_single_tv));

        // the mask slides maskOffset down from the bottom of the pop-out view, once
        idle(1000);
        PopOutAnimView pop = card().findViewById(R.id.pop_out_view);
        // The mask's top ends at maskOffset below where the mask's bottom meets the view's bottom;
        // for example, height 300, mask 100 and offset 20 give a top of 220.
        assertEquals(pop.getHeight() - pop.maskRect.height() + (int) pop.maskOffset, pop.maskRect.top);
    }

    @Test
    public void flingingTheAlarmCardSnoozesAndRemovesIt() throws Exception {
        post("com.android.deskclock", "channel_id_deskclock_alarm", 99, "Alarm", "Wake up");
        long t = SystemClock.uptimeMillis();
        // A short sideways drag springs back; the card stays.
        touch(MotionEvent.ACTION_DOWN, 20, t);
        touch(MotionEvent.ACTION_MOVE, 40, t + 300);
        touch(MotionEvent.ACTION_UP, 41, t + 600);
        idle(100);
        assertEquals(107, manager.getCurrentMessage().lightMsgType);
        // The card's child springs back to zero translation.
        assertEquals(0f, card().getChildAt(0).getTranslationX(), 0f);
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.android.deskclock.ALARM_SNOOZE".equals(i.getAction())));

        // A drag of 100 px in 30 ms is a fling, which must send the snooze broadcast and remove
        // the card.
        touch(MotionEvent.ACTION_DOWN, 20, t + 1000);
        touch(MotionEvent.ACTION_MOVE, 50, t + 1010);
        touch(MotionEvent.ACTION_MOVE, 90, t + 1020);
        touch(MotionEvent.ACTION_UP, 120, t + 1030);
        idle(1500);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.android.deskclock.ALARM_SNOOZE".equals(i.getAction())));
        assertNull(manager.getCurrentMessage());
        assertNull(card());
    }

    @Test
    public void floatStateShowsAndRemovesTheVoiceCardAndGivesBackTheScreen() {
        SubScreenPowerBinder.subScreenOn = true;
        // Float state 1 shows the voice card as type 15.
        broadcast(new Intent(FLOAT_STATE_CHANGED).putExtra("com.miui.voiceassist.intent.extra.FLOAT_STATE", 1));
        assertEquals(15, manager.getCurrentMessage().lightMsgType);
        assertNotNull(card().findViewById(R.id.voice_icon));
        // While the voice card shows, the display time is raised to 300000 ms from the 15000
        // default, and a wake lock is held.
        assertEquals(300000, Settings.System.getInt(app.getContentResolver(), "subscreen_display_time", 0));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Float state 4 removes the voice card and puts back the timeout and wake lock.
        broadcast(new Intent(FLOAT_STATE_CHANGED).putExtra("com.miui.voiceassist.intent.extra.FLOAT_STATE", 4));
        assertNull(manager.getCurrentMessage());
        assertNull(card());
        // the sub screen stays on, on its own timeout again
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), "subscreen_display_time", 0));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void cameraBlocksCardsAndDoubleTapTurnsTheSubScreenOff() throws Exception {
        Intent camera = new Intent("com.miui.powerkeeper.CAMERA_STATE").putExtra("package_name", "com.android.camera");
        // The same intent is reused; putExtra replaces camera_state, so state 1 blocks cards and
        // state 2 allows them again.
        broadcast(camera.putExtra("camera_state", 1));
        post("com.android.email", "c", 0, "Alice", "Lunch at noon");
        assertNull(card());

        broadcast(camera.putExtra("camera_state", 2));
        post("com.android.email", "c", 0, "Bob", "Call me");
        assertEquals("Bob", text(R.id.base_anim_single_tv));
        // Showing a card takes a wake lock, which the double tap must release.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            // Two taps 100 ms apart, each a down and an up 50 ms apart at x = 60.
            touch(MotionEvent.ACTION_DOWN, 60, t + i * 100);
            touch(MotionEvent.ACTION_UP, 60, t + i * 100 + 50);
        }
        idle(500);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void switchingTheSubScreenOffClearsTheCards() {
        broadcast(new Intent(FLOAT_STATE_CHANGED).putExtra("com.miui.voiceassist.intent.extra.FLOAT_STATE", 1));
        assertNotNull(card());

        // Switching the sub screen off through the setting, with no other call, must clear the
        // current message and remove the window within 1.5 seconds.
        Settings.System.putInt(app.getContentResolver(), "subscreen_switch", 0);
        idle(1500);
        assertNull(manager.getCurrentMessage());
        assertNull(card());
    }
}

/*
 * Checks the app's phone-state cards in Robolectric. Each test moves the shadow TelephonyManager
 * through ringing, off-hook and idle states, runs the main looper, and then inspects the card view
 * that LightPhoneStateWindowManager holds. A shadow TelecomManager counts accept and end-call
 * requests in static counters. A stub contacts provider answers the phone lookup so the card can
 * show a name. setUp resets the counters and registers the provider before each test, and tearDown
 * returns to idle and restores LightPhoneStateListener.isCall, because the listener's static flags
 * outlive a single test.
 */
package com.xiaomi.misubscreenui.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.PreciseCallState;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.widget.telephoneview.CallView;
import com.xiaomi.misubscreenui.light.widget.telephoneview.TelephoneView;
import com.xiaomi.misubscreenui.utils.OrientationChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;

/** The incoming-call card and the outgoing SOS call card, from the phone listener the app registers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCardsTest.RecordingTelecomManager.class)
public class PhoneCardsTest {
    /**
     * The only number the stub contacts provider resolves to a name; every call-state change in
     * these tests carries it.
     */
    private static final String NUMBER = "+8613800138000";

    /** Robolectric's TelecomManager records neither accept nor hang-up: count them. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecomManager extends ShadowTelecomManager {
        /**
         * Static, because Robolectric creates the shadow instance itself and the tests read the
         * counts through the class; setUp zeroes both before each test.
         */
        static int accepted;
        static int ended;

        /**
         * Replaces the framework method so that accepting the ringing call only increments
         * accepted.
         */
        @Implementation
        protected void acceptRingingCall() {
            accepted++;
        }

        /**
         * Always reports success, so the caller carries on as if the call had ended.
         */
        @Implementation
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    /** Contacts with one person, "Anna", on NUMBER. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Dispatches on the first path segment. phone_lookup returns one row with id 7 only when
         * the last segment equals NUMBER, and an empty cursor otherwise. raw_contacts always
         * returns one structured-name row, and any other table gets null.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String table = uri.getPathSegments().get(0);
            if (table.equals("phone_lookup")) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name"});
                // In a phone lookup URI, the number being looked up is the last path segment.
                if (NUMBER.equals(uri.getLastPathSegment())) {
                    c.addRow(new Object[]{7L, "Anna"});
                }
                return c;
            } else if (table.equals("raw_contacts")) {
                MatrixCursor c = new MatrixCursor(new String[]{"display_name_source"});
                // One row whatever raw contact is asked for, since the selection and its arguments
                // are ignored.
                c.addRow(new Object[]{ContactsContract.DisplayNameSources.STRUCTURED_NAME});
                return c;
            }
            return null;
        }

        /**
         * Returning true marks the provider as loaded; the write operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The accept step in the ringing test runs under this permission.
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        // Registers the stub under the contacts authority, so contact lookups made through the
        // app's resolver reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        telephony = app.getSystemService(TelephonyManager.class);
        // Sets the shared orientation singleton as if the back faces up, before any call state
        // arrives.
        OrientationChecker.getInstance(app).mIsBackFaceUp = true;
        // The counters are static, so they would carry over between tests without this reset.
        RecordingTelecomManager.accepted = 0;
        RecordingTelecomManager.ended = 0;
    }

    @After
    public void tearDown() {
        // Returning to idle keeps a call left ringing or active from leaking into the next test;
        // the idle that follows lets the listener react.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, NUMBER);
        idle(1000);
        // The outgoing-call test clears this static flag, so it is put back here.
        LightPhoneStateListener.isCall = true;
    }

    /**
     * Advances the paused main looper's clock by ms, running every task posted within that span,
     * delayed ones included.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The window manager singleton keeps the card currently shown; callers cast it to the view
     * type expected for the call state.
     */
    private static View card() {
        return (View) LightPhoneStateWindowManager.getInstance(RuntimeEnvironment.getApplication()).iLightView;
    }

    /** Drags across a view from y0 to y1 at x in 10 ms steps, holds for holdMs, and lets go. */
    private static void drag(View target, float x, float y0, float y1, long holdMs) {
        // Worked example: y0 = 100 and y1 = 200 give moves at 120, 140, 160, 180 and 200, stamped
        // t+10 through t+50.
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 5; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 5, 0));
        }
        // This last move stays at y1 but is stamped holdMs later, so a nonzero holdMs makes the
        // finger rest before release; the up event shares that time.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 + holdMs, MotionEvent.ACTION_MOVE, x, y1, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 + holdMs, MotionEvent.ACTION_UP, x, y1, 0));
    }

    @Test
    public void ringingCardShowsContactAndSheetsAcceptAndHangUp() {
        // Ringing notifies the registered listener; a second of looper time lets it look up the
        // contact and show the card.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        idle(1000);

        TelephoneView card = (TelephoneView) card();
        assertEquals("Anna", ((TextView) card.findViewById(R.id.light_phone_textview)).getText().toString());
        // The info line holds two parts joined by a newline.
        assertEquals("Beijing\nChina Mobile", ((TextView) card.findViewById(R.id.light_phoneinfo_textview)).getText().toString());

        // A tap reveals the sheets; pushing up the bottom one accepts the call
        card.getChildAt(0).performClick();
        idle(100);
        // Sets the sheet state directly instead of swiping; the assertion after idling shows that
        // reaching the expanded state alone causes the accept.
        BottomSheetBehavior.from(card.findViewById(R.id.light_phone_ok)).setState(BottomSheetBehavior.STATE_EXPANDED);
        idle(1000);
        assertEquals(1, RecordingTelecomManager.accepted);
        // After accepting, the listener's static isSubscreen flag is set.
        assertTrue(LightPhoneStateListener.isSubscreen);

        // In the call, pushing up the mute sheet mutes the microphone
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, NUMBER);
        idle(1000);
        AudioManager audio = app.getSystemService(AudioManager.class);
        BottomSheetBehavior.from(card.findViewById(R.id.light_phone_silence)).setState(BottomSheetBehavior.STATE_EXPANDED);
        idle(1000);
        assertTrue(audio.isMicrophoneMute());

        // A short pull, held, springs back; pulling the top sheet down hangs up
        View close = card.findViewById(R.id.light_phone_close);
        // Saved so the held short pull can be checked to spring back to exactly this position.
        int collapsedTop = close.getTop();
        // A 20 px pull that starts 10 px above the sheet's bottom edge and is held 300 ms before
        // release is too short to hang up.
        drag((View) close.getParent(), 63, close.getBottom() - 10, close.getBottom() + 10, 300);
        idle(1000);
        assertEquals(collapsedTop, close.getTop());
        assertEquals(0, RecordingTelecomManager.ended);
        // A long pull down to y 200, released at once, is enough to end the call.
        drag((View) close.getParent(), 63, close.getBottom() - 10, 200, 0);
        idle(1000);
        assertEquals(1, RecordingTelecomManager.ended);
        // hanging up gives the microphone back
        assertFalse(audio.isMicrophoneMute());

        // The call ends: the next one is not taken as answered here
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, NUMBER);
        idle(1000);
        assertFalse(LightPhoneStateListener.isSubscreen);
    }

    @Test
    public void outgoingCallDialsThenCountsOnceActive() throws InterruptedException {
        // With isCall false, the off-hook state shows the CallView card in its dialing state.
        LightPhoneStateListener.isCall = false;
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, NUMBER);
        idle(1000);

        CallView card = (CallView) card();
        TextView state = card.findViewById(R.id.light_phoneinfo_textview);
        assertEquals(app.getString(R.string.wilderness_dialing), state.getText().toString());

        // Feeds the captured listener a precise state with the ringing call idle, the foreground
        // call active, the background call idle and both disconnect causes 0.
        shadowOf(telephony).getListener().onPreciseCallStateChanged(new PreciseCallState(
                PreciseCallState.PRECISE_CALL_STATE_IDLE, PreciseCallState.PRECISE_CALL_STATE_ACTIVE,
                PreciseCallState.PRECISE_CALL_STATE_IDLE, 0, 0));
        // The timer ticks on its own thread each real second
        for (int i = 0; i < 40 && state.getText().toString().equals(app.getString(R.string.wilderness_dialing)); i++) {
            Thread.sleep(100);
            idle(10);
        }
        // Expects mm:ss under ten seconds, a newline, then the calling label, for example "00:01"
        // above it.
        assertTrue(state.getText().toString().matches("00:0\\d\n" + app.getString(R.string.wilderness_dcalling)));
    }
}

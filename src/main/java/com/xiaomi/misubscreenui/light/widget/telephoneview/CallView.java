/*
 * Shows the panel for a call in progress: the caller's name and a status line that begins as a
 * dialing text and turns into an elapsed-time counter. initdata inflates the layout, looks up a
 * contact name for the number in the message, and registers phoneStateListener for precise call
 * states. Each time the foreground call becomes ACTIVE, restart() replaces the one-second timer,
 * whose background thread posts mm:ss text to the main thread through mHandler. Swiping the top
 * sheet open ends the call through TelecomManager. release stops the timer, unregisters the
 * listener and asks the animation listener to fade the view out.
 */
package com.xiaomi.misubscreenui.light.widget.telephoneview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseCallState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.ILightView;
import com.xiaomi.misubscreenui.light.LightPhoneStateListener;
import com.xiaomi.misubscreenui.light.OnLightAnimationChangedListener;
import com.xiaomi.misubscreenui.model.LightMessage;
import com.xiaomi.misubscreenui.utils.ContactPersonUtil;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CallView extends FrameLayout implements ILightView {
    private ViewGroup mPhoneClose;
    private LayoutInflater layoutInflater;
    /**
     * Bound to the main looper because the timer thread must not touch views; each tick posts its
     * text update through this handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mPhoneName;
    private TextView mPhoneState;
    /**
     * Static, so all CallView instances share one timer; start() creates one only while this is
     * null, and stop() nulls it again.
     */
    private static ScheduledExecutorService scheduler;
    private TopSheetBehavior closeBehavior;
    private Context mContext;
    private TelecomManager tm;
    private OnLightAnimationChangedListener animationChangedListener;
    public CallView(Context context) {
        this(context, null);
    }

    public CallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Nothing is inflated here; the layout and the call-state listener wait until initdata.
        mContext = context;
    }

    @Override
    public void setLightShown(boolean shouldShow) {

    }

    @Override
    public void release() {
        // The timer is stopped first so that no further tick posts text once the view starts
        // fading out.
        stop();
            TelephonyManager tlm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE removes every event this listener was registered for, so no later ACTIVE
            // state can restart the timer.
            tlm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            // LightPhoneStateListener.isCall is set only when an animation listener is attached.
            if (animationChangedListener != null) {
                LightPhoneStateListener.isCall = true;
                animationChangedListener.fadeOutLightView();
            }
    }

    @Override
    public void initdata(LightMessage message) {
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setForceDarkAllowed(false);
        tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
        TelephonyManager tlm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // From here on, precise call state changes reach onPreciseCallStateChanged below, which
        // drives the timer.
        tlm.listen(phoneStateListener, PhoneStateListener.LISTEN_PRECISE_CALL_STATE);
        if (layoutInflater != null) {
            layoutInflater.inflate(R.layout.light_phone_ringing2_layout, this, true);
            mPhoneName = findViewById(R.id.light_phone_textview);
            mPhoneState = findViewById(R.id.light_phoneinfo_textview);
            mPhoneClose = findViewById(R.id.light_phone_close);
            // Expanding this top sheet is the hang-up gesture; closeCallback watches for it.
            closeBehavior = TopSheetBehavior.from(mPhoneClose);
            closeBehavior.setTopSheetCallback(closeCallback);
            // titleMsg carries the phone number; it is shown as is unless the contact lookup
            // returns a non-empty name, e.g. an unknown number "12345" stays "12345".
            String phonenum = message.titleMsg;
            final String contactname = ContactPersonUtil.getContactNameByNumber(mContext, phonenum);
            if (!TextUtils.isEmpty(contactname)) {
                phonenum = contactname;
            }
            mPhoneName.setText(phonenum);
            mPhoneState.setText(mContext.getResources().getString(R.string.wilderness_dialing));
        }
    }
    @Override
    public void updata(LightMessage message) {

    }
    @Override
    public void setOnAnimationChangedListener(OnLightAnimationChangedListener listener) {
        animationChangedListener = listener;
    }

    TopSheetBehavior.TopSheetCallback closeCallback = new TopSheetBehavior.TopSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View topSheet, int newState) {
            // sheet expanded, i.e. swiped to hang up
            if (newState == TopSheetBehavior.STATE_EXPANDED) {
                endcall();
            }
        }

        @Override
        public void onSlide(@NonNull View topSheet, float slideOffset, @Nullable Boolean isOpening) {
        }
    };

    /**
     * With a TelecomManager, the call is ended only if ANSWER_PHONE_CALLS is granted, and
     * otherwise nothing happens; without one, the view is released and faded out instead.
     */
    private void endcall() {
        if(tm != null) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            tm.endCall();
        } else {
            release();
        }
    }

    private void start() {
        if (scheduler == null) {
            // One worker thread; the first tick runs after 1 second and the next ticks follow
            // every second.
            scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleAtFixedRate(new Runnable() {
                // The counter belongs to this Runnable, so each new timer created by restart()
                // counts again from zero.
                int cnt = 0;
                @SuppressLint("MissingPermission")
                @Override
                public void run() {
                    // Hours are dropped: 125 ticks gives min 2 and second 5, shown as "02:05", and
                    // 3725 ticks gives 3725 % 3600 = 125, which is also "02:05".
                    int elapsedSeconds = ++cnt;
                    final int min = elapsedSeconds % 3600 / 60;
                    final int second = elapsedSeconds % 60;

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Locale.CHINA fixes the digit formatting; the in-call label goes on a
                            // second line below the time.
                            mPhoneState.setText(String.format(Locale.CHINA, "%02d:%02d", min, second) + "\n" + getResources().getString(R.string.wilderness_dcalling));
                        }
                    });
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }

    private void stop() {
        if (scheduler != null && !scheduler.isShutdown()) {
            // After shutdown no further ticks start, and nulling the field lets the next start()
            // build a fresh scheduler.
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * Runs on every ACTIVE state, so each new activation resets the displayed elapsed time to
     * 00:00.
     */
    private void restart() {
        stop();
        start();
    }

    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onPreciseCallStateChanged(PreciseCallState callState) {
            // Only the foreground call's state is checked, and every state other than ACTIVE is
            // ignored.
            final int precCallState = callState.getForegroundCallState();
            switch (precCallState) {
                case PreciseCallState.PRECISE_CALL_STATE_ACTIVE:
                    restart();
                    break;
            }
        }
    };
}

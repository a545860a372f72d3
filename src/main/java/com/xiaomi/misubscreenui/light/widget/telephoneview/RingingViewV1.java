/*
 * Draws the incoming-call panel that TelephoneView hosts, with the caller's avatar, name and info
 * text, plus swipe sheets for hang-up, answer and microphone mute. The constructor inflates the
 * layout, gets the TelecomManager and binds three sheet behaviors. Expanding a sheet runs its
 * action, and the answer and mute sheets are then collapsed again so they can be reused. setInfo
 * fills in the caller data; showRinging and callok switch between the ringing and off-hook
 * controls, and a tap after showRinging brings up the hang-up and answer sheets. Without a
 * TelecomManager, hang-up and answer release the owning TelephoneView instead.
 */
package com.xiaomi.misubscreenui.light.widget.telephoneview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.telecom.TelecomManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.LightPhoneStateListener;

public class RingingViewV1 extends RelativeLayout implements View.OnClickListener {
    public ImageView mPhoneIcon;
    private ViewGroup mPhoneClose;
    private ViewGroup mPhoneOk;
    private ViewGroup mPhoneSilence;
    private TextView mPhoneText;
    private TextView mPhoneInfoText;
    private TelephoneView mTelephoneView;
    private Context mContext;

    private TelecomManager tm;

    private ImageView mImgSilence;

    private View mPhoneClose599;

    private View mPhoneOk601;

    private View mPhoneSilence600;

    /**
     * The owning TelephoneView is kept so that hang-up and answer can release it when no
     * TelecomManager is available.
     */
    public RingingViewV1(Context context, TelephoneView telephoneView) {
        super(context,null);
        mContext = context;
        mTelephoneView = telephoneView;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.light_phone_ringing1_layout, this, true);
        tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
        initView();
        setForceDarkAllowed(false);
    }

    /**
     * Starting size, overwritten with the measured size in onSizeChanged.
     */
    private int viewWidth = 240;
    private int viewHeight = 536;

    private TopSheetBehavior closeBehavior;
    private BottomSheetBehavior okBehavior;
    private BottomSheetBehavior silenceBehavior;

    private void initView() {
        mPhoneIcon = findViewById(R.id.light_phone_iconview);
        mPhoneText = findViewById(R.id.light_phone_textview);
        mPhoneInfoText = findViewById(R.id.light_phoneinfo_textview);
        mPhoneClose = findViewById(R.id.light_phone_close);
        mPhoneOk = findViewById(R.id.light_phone_ok);
        mPhoneSilence = findViewById(R.id.light_phone_silence);
        mImgSilence = findViewById(R.id.light_phone_img_silence);
        mPhoneClose599 = findViewById(R.id.light_phone_close_599);
        mPhoneOk601 = findViewById(R.id.light_phone_ok_601);
        mPhoneSilence600 = findViewById(R.id.light_phone_silence_600);

        // from() throws if a view's layout params do not carry the matching behavior, so the
        // layout must declare these behaviors on the three sheet views.
        closeBehavior = TopSheetBehavior.from(mPhoneClose);
        okBehavior = BottomSheetBehavior.from(mPhoneOk);
        silenceBehavior = BottomSheetBehavior.from(mPhoneSilence);

        closeBehavior.setTopSheetCallback(closeCallback);
        okBehavior.addBottomSheetCallback(okCallback);
        silenceBehavior.addBottomSheetCallback(silenceCallback);

        // The mute icon starts in its unmuted form; silent() swaps it on each toggle.
        Glide.with(mContext)
                .load(R.drawable.ic_call_silence)
                .into(mImgSilence);
    }

    public void setInfo(Bitmap icon, String num, String name, String info) {
        // Any null argument leaves the earlier avatar and text unchanged.
        if (num == null || name == null || info == null) {
            return;
        }
        // Break long names onto two lines
        if (num.equals(name) && name.length() > 8) {
            name = name.substring(0, 7) + "\n" + name.substring(7);
        } else if (name.length() > 4) {
            name = name.substring(0, name.length() / 2) + "\n" + name.substring(name.length() / 2);
        }
        // The avatar is circle-cropped, and ic_telephont is shown if loading the bitmap fails.
        Glide.with(mContext).load(icon).circleCrop().error(R.drawable.ic_telephont).into(mPhoneIcon);
        mPhoneText.setText(name);
        mPhoneInfoText.setText(info);
    }

    public boolean ringingEnabled = true;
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

    BottomSheetBehavior.BottomSheetCallback okCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                acceptRingingCall();
                // Collapsing resets the sheet, so a later swipe expands it again and fires the
                // callback once more.
                okBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };
    BottomSheetBehavior.BottomSheetCallback silenceCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                silent();
                // The sheet is collapsed for the same reason, so each swipe toggles mute exactly
                // once.
                silenceBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Without ANSWER_PHONE_CALLS this returns with nothing done. If silent() has run (it sets
     * audioManager), the microphone is unmuted after hang-up.
     */
    private void endcall() {
        if(tm != null) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            tm.endCall();
            if(audioManager != null) {
                audioManager.setMicrophoneMute(false);
            }
        } else if (mTelephoneView != null) {
            mTelephoneView.release();
        }
    }

    /**
     * The same permission guard as endcall applies. After answering, the static
     * LightPhoneStateListener.isSubscreen flag is set for code that reads it elsewhere.
     */
    private void acceptRingingCall() {
        if(tm != null) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            tm.acceptRingingCall();
            LightPhoneStateListener.isSubscreen = true;
        } else if (mTelephoneView != null) {
            mTelephoneView.release();
        }
    }

    private AudioManager audioManager;

    /**
     * Toggles the microphone mute and shows the matching icon: ic_call_nsilence while muted,
     * ic_call_silence while unmuted. The AudioManager is kept in a field so that endcall can
     * unmute after hang-up.
     */
    private void silent() {
        audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (audioManager.isMicrophoneMute()) {
                audioManager.setMicrophoneMute(false);
                Glide.with(mContext)
                        .load(R.drawable.ic_call_silence)
                        .into(mImgSilence);
            } else {
                audioManager.setMicrophoneMute(true);
                Glide.with(mContext)
                        .load(R.drawable.ic_call_nsilence)
                        .into(mImgSilence);
            }
        }
    }

    /**
     * Shows the caller details and makes a tap anywhere on this view call onClick.
     */
    public void showRinging() {
        mPhoneInfoText.setVisibility(VISIBLE);
        mPhoneText.setVisibility(VISIBLE);
        mPhoneIcon.setVisibility(VISIBLE);
        setOnClickListener(this);
    }

    /**
     * Off-hook layout: the avatar and info text are hidden, the name stays, the hang-up and mute
     * controls are shown and the answer controls are removed.
     */
    public void callok() {
        mPhoneInfoText.setVisibility(INVISIBLE);
        mPhoneText.setVisibility(VISIBLE);
        mPhoneIcon.setVisibility(INVISIBLE);
        mPhoneClose.setVisibility(VISIBLE);
        mPhoneOk.setVisibility(GONE);
        mPhoneSilence.setVisibility(VISIBLE);
        mPhoneClose599.setVisibility(VISIBLE);
        mPhoneOk601.setVisibility(GONE);
        mPhoneSilence600.setVisibility(VISIBLE);
    }

    /**
     * A tap hides the avatar and info and reveals the hang-up and answer sheets with their
     * companion views; the mute controls keep their current visibility.
     */
    @Override
    public void onClick(View v) {
        mPhoneInfoText.setVisibility(INVISIBLE);
        mPhoneIcon.setVisibility(INVISIBLE);
        mPhoneClose.setVisibility(VISIBLE);
        mPhoneOk.setVisibility(VISIBLE);
        mPhoneClose599.setVisibility(VISIBLE);
        mPhoneOk601.setVisibility(VISIBLE);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != viewWidth || h != viewHeight) {
            viewWidth = w;
            viewHeight = h;
        }
    }

}

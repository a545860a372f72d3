/*
 * Hosts the incoming or active call panel: it wraps a RingingViewV1 and starts an opening
 * animation as soon as it is constructed. Both initdata and updata run refresh, which loads the
 * contact name, avatar, location and operator for the number in the message. It then pushes them
 * to the panel when the call is off-hook, or when it is ringing while the notification-source
 * setting is off. initdata also reports the animation as idle. release asks the listener to fade
 * the view out, and RingingViewV1 calls it too when it has no TelecomManager.
 */
package com.xiaomi.misubscreenui.light.widget.telephoneview;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.OnLightAnimationChangedListener;
import com.xiaomi.misubscreenui.light.widget.ILightTouchView;
import com.xiaomi.misubscreenui.manager.SettingsManager;
import com.xiaomi.misubscreenui.model.LightMessage;
import com.xiaomi.misubscreenui.utils.ContactPersonUtil;

import miui.telephony.PhoneNumberUtils;

public class TelephoneView extends FrameLayout implements ILightTouchView {
    private Context mContext;
    private OnLightAnimationChangedListener animationChangedListener;

    private String mPhoneNum = "";
    private String mPhoneName = "";
    private String mPhoneLocation = "";
    private Bitmap mPhoneIcon;
    private String sim = "";

    private RingingViewV1 ringingView;

    private boolean subscreenEnabled;

    public TelephoneView(Context context) {
        this(context, null);
    }

    public TelephoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Read once in the constructor, so a later change to the setting does not affect this
        // instance.
        subscreenEnabled = SettingsManager.getInstance(mContext.getApplicationContext()).isNotificationSourceOn();
        ringingView = new RingingViewV1(mContext,this);
        addView(ringingView);

        Animation animation = AnimationUtils.loadAnimation(mContext,R.anim.ringview_open);
        startAnimation(animation);
    }

    @Override
    public void initdata(LightMessage message) {
        refresh(message);
        if (animationChangedListener != null) {
            animationChangedListener.onLightAnimationIdle();
        }
    }

    @Override
    public void updata(LightMessage message) {
        refresh(message);
    }

    @Override
    public void release() {
        if (animationChangedListener != null) {
            animationChangedListener.fadeOutLightView();
        }
    }

    @Override
    public void setOnAnimationChangedListener(OnLightAnimationChangedListener listener) {
        animationChangedListener = listener;
    }

    @Override
    public void setLightShown(boolean shouldShow) {

    }

    @Override
    public void setupPopupView() {

    }

    private void refresh(LightMessage message) {
        loadContactInfo(message);
        // A ringing call with the setting on still loads the contact data but leaves the panel
        // untouched.
        if (message.callState == TelephonyManager.CALL_STATE_OFFHOOK
                ||(message.callState == TelephonyManager.CALL_STATE_RINGING && !subscreenEnabled)) {
            showCallInfo(message);
        }
    }

    public void loadContactInfo(LightMessage message) {
        mPhoneNum = message.titleMsg;
        mPhoneName = ContactPersonUtil.getContactNameByNumber(mContext,mPhoneNum);
        // The avatar lookup runs before the name falls back to the number, so it receives the raw
        // lookup result, which may be empty.
        mPhoneIcon = ContactPersonUtil.getContactAvatar(mContext,mPhoneNum,mPhoneName);
        if (TextUtils.isEmpty(mPhoneName)) {
            // With no contact, name and number become equal, which makes RingingViewV1.setInfo use
            // its 7-character line break.
            mPhoneName = mPhoneNum;
        }
        mPhoneLocation = PhoneNumberUtils.PhoneNumber.getLocation(mContext,mPhoneNum);
        sim = PhoneNumberUtils.PhoneNumber.getOperator(mContext,mPhoneNum);
    }

    public void showCallInfo(LightMessage message) {
        // Location and operator are shown on two lines of the info text.
        ringingView.setInfo(mPhoneIcon, mPhoneNum, mPhoneName, mPhoneLocation + "\n" + sim);
        // For any state other than ringing or off-hook, only the text and avatar are updated and
        // the visible controls stay as they were.
        if(message.callState==TelephonyManager.CALL_STATE_RINGING) {
            ringingView.showRinging();
        } else if(message.callState==TelephonyManager.CALL_STATE_OFFHOOK){
            ringingView.callok();
        }
        
    }

    @Override
    public void onTouchEnd() {

    }
}

/*
 * Turns telephony call-state changes into LightMessages and posts them, with what 1, to
 * LightMessageManager. The static isCall picks the type: LIGHT_MSG_TYPE_PHONE when true,
 * LIGHT_MSG_TYPE_CALL_PHONE when false. laststate records whether a ring was seen since the last
 * idle.
 */
package com.xiaomi.misubscreenui.light;

import android.content.Context;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.xiaomi.misubscreenui.model.LightMessage;

public class LightPhoneStateListener extends PhoneStateListener {

    /**
     * Public static, so both flags are shared by every instance and visible to other classes;
     * isSubscreen is reset to false here on idle.
     */
    public static boolean isCall = true;
    public static boolean isSubscreen;
    LightMessageManager lightMessageManager;
    Context mContext;
    /**
     * Empty after idle and show after ringing. In the isCall branch, an off-hook with no ring
     * since idle, as for an outgoing call, sends nothing.
     */
    private String laststate = "";

    public LightPhoneStateListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        LightMessage lightMessage;
        if (isCall) {
            lightMessage = new LightMessage(LightMessage.LIGHT_MSG_TYPE_PHONE);
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                lightMessage.msgOps = "remove";
                lightMessage.callState = TelephonyManager.CALL_STATE_IDLE;
                laststate = "";
                isSubscreen = false;
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                lightMessage.msgOps = "show";
                lightMessage.callState = TelephonyManager.CALL_STATE_RINGING;
                laststate = "show";
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // Off-hook keeps the call window as an update only when isSubscreen is set;
                // otherwise the ringing message is removed.
                if (isSubscreen) {
                    lightMessage.msgOps = "update";
                } else {
                    lightMessage.msgOps = "remove";
                }
                lightMessage.callState = TelephonyManager.CALL_STATE_OFFHOOK;
                if (laststate.equals("")) {
                    return;
                }
            }
        } else {
            lightMessage = new LightMessage(LightMessage.LIGHT_MSG_TYPE_CALL_PHONE);
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                lightMessage.msgOps = "remove";
                lightMessage.callState = TelephonyManager.CALL_STATE_IDLE;
                laststate = "";
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                lightMessage.msgOps = "show";
                lightMessage.callState = TelephonyManager.CALL_STATE_RINGING;
                laststate = "show";
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                lightMessage.msgOps = "update";
                lightMessage.callState = TelephonyManager.CALL_STATE_OFFHOOK;
            }
        }
        // The message's title is set to the reported phone number.
        lightMessage.titleMsg = phoneNumber;
        Message msg = Message.obtain();
        msg.obj = lightMessage;
        msg.what = 1;
        // Looked up on the first callback: the manager builds this listener inside its own
        // constructor, before instance is set, so a lookup there would start a second
        // construction.
        if (lightMessageManager == null) {
            lightMessageManager = LightMessageManager.getInstance(mContext.getApplicationContext());
        }
        lightMessageManager.sendMessage(msg);
    }
}

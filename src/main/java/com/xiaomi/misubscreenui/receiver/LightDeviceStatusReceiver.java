/*
 * Reacts to broadcasts only when Build.DEVICE is "star"; on any other device it logs and returns.
 * On boot it launches SubScreenMainActivity on a chosen display. On float-state and camera-state
 * broadcasts it wraps the change in a Message and hands it to the shared LightMessageManager. The
 * manager is fetched on the first accepted broadcast and reused after that. The last float state
 * is also kept in a public static field.
 */
package com.xiaomi.misubscreenui.receiver;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.xiaomi.misubscreenui.SubScreenMainActivity;
import com.xiaomi.misubscreenui.light.LightMessageManager;
import com.xiaomi.misubscreenui.model.LightMessage;
import com.xiaomi.misubscreenui.utils.LogUtil;

import miui.os.Build;

public class LightDeviceStatusReceiver extends BroadcastReceiver {
    public static final String CAMERA_STATE_CHANGED = "com.miui.powerkeeper.CAMERA_STATE";
    private static final int CAMERA_STATE_INIT = 1;
    private static final int CAMERA_STATE_RELEASE = 2;
    public static final String FLOAT_STATE_CHANGED = "com.miui.voiceassist.intent.action.FLOAT_STATE_CHANGED";
    public static final String NETWORK_LOST = "network_lost";
    public static final String NETWORK_NORMAL = "network_normal";
    /**
     * Latest float state received. It starts at 4, the same value the float case treats as
     * removal, and every float broadcast overwrites it.
     */
    public static int LASTFLOAT = 4;

    private final String FLOAT_STATE = "com.miui.voiceassist.intent.extra.FLOAT_STATE";

    /**
     * Filled from the application context on the first broadcast that passes the device check;
     * later broadcasts reuse it.
     */
    LightMessageManager messageManager;
    @Override
    public void onReceive(Context context, Intent intent) {
        String device = Build.DEVICE;
        // A mismatch returns before the manager is created or the action is read.
        if (!"star".equals(device)) {
            LogUtil.se(LightDeviceStatusReceiver.class, "onReceive " + device);
            return;
        }
        if (messageManager == null) {
            messageManager = LightMessageManager.getInstance(context.getApplicationContext());
        }
        String action = intent.getAction();
        LogUtil.se(LightDeviceStatusReceiver.class, "onReceive action " + action);
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                Intent startIntent = new Intent(context, SubScreenMainActivity.class);
                //非Activity需要指定 flags 加上Intent.FLAG_ACTIVITY_NEW_TASK
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 按系统版本选择副屏的 displayId
                int displayId =  android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R?4096:2;
                ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId);
                context.startActivity(startIntent, options.toBundle());
                LogUtil.i(LightDeviceStatusReceiver.class, "start SubScreenMainActivity.");
                break;
            case FLOAT_STATE_CHANGED:
                LightMessage floatMsg = new LightMessage(LightMessage.LIGHT_MSG_TYPE_VOICE);

                // A missing extra defaults to 4, and the value is stored both in the message and
                // in LASTFLOAT. Example: state 1 gives op "show", while state 4 or no extra gives
                // "remove".
                floatMsg.floatstate =  LASTFLOAT = intent.getIntExtra(FLOAT_STATE,4);
                floatMsg.msgOps = "show";
                if(LASTFLOAT == 4){
                    floatMsg.msgOps = "remove";
                }
                Message msgFloat = Message.obtain();
                msgFloat.obj = floatMsg;
                // The manager receives float updates under what 1 and camera updates under what 4.
                msgFloat.what = 1;
                messageManager.sendMessage(msgFloat);

                break;
            case CAMERA_STATE_CHANGED:
                String packageName = intent.getStringExtra("package_name");
                int resultState = intent.getIntExtra("camera_state", 0);

                Message msgCamera = Message.obtain();
                msgCamera.what = 4;
                // Starts as true, so an event from any package other than com.android.camera
                // reports true. For that package it is true only when camera_state is
                // CAMERA_STATE_RELEASE (2), so state 1 or a missing extra (0) gives false.
                msgCamera.obj = true;

                if ("com.android.camera".equals(packageName)) {
                    msgCamera.obj = (resultState == CAMERA_STATE_RELEASE);
                }
                messageManager.sendMessage(msgCamera);
                break;
        }
    }
}

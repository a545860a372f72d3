/*
 * Process-wide singleton that decides which LightMessage the light windows show. It routes
 * phone-type messages to LightPhoneStateWindowManager and all others to LightWindowManager.
 * Producers such as the call-state listener wrap a LightMessage in an Android Message with what 1
 * and pass it to sendMessage; MyHandler then calls handleMessage, which dispatches on msgOps to
 * show, update or remove. mLightMessages keeps messages waiting for the screen, ordered by
 * descending msgLevel, and settings changes or pollShowableMessage bring them back. MyHandler
 * reaches the manager through the static instance, so instance must be set before any message is
 * handled.
 */
package com.xiaomi.misubscreenui.light;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.xiaomi.misubscreenui.light.aod.event.SuperSaveModeEvent;
import com.xiaomi.misubscreenui.light.service.LightNotificationService;
import com.xiaomi.misubscreenui.manager.SettingsManager;
import com.xiaomi.misubscreenui.model.LightMessage;
import com.xiaomi.misubscreenui.receiver.LightDeviceStatusReceiver;
import com.xiaomi.misubscreenui.utils.LogUtil;
import com.xiaomi.misubscreenui.utils.OrientationChecker;
import com.xiaomi.misubscreenui.utils.ReflectHelper;
import com.xiaomi.misubscreenui.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LightMessageManager {

    private static final String SUBSCREEN_SWITCH_SHOW_NOTIFICATION_CONTENT = "subscreen_switch_show_notification_content";
    private static final String KEY_SUBSCREEN_SWITCH = "subscreen_switch";
    private static final String SUBSCREEN_GESTURE_WAKEUP_MODE = "subscreen_gesture_wakeup";

    /**
     * Volatile so a thread that sees a non-null instance also sees the fields written before it
     * was published.
     */
    private static volatile LightMessageManager instance;

    private LightPhoneStateListener mPhoneStateListener;

    private Context mContext;

    /**
     * Public and also set through setmCurrentMessage; show, update and remove compare each
     * incoming type against it, and update treats null as nothing current.
     */
    public LightMessage mCurrentMessage;

    private MyHandler mHandler;
    /**
     * Stays true until a what-4 message says otherwise; show displays nothing while it is false.
     */
    private boolean mIsCameraRelease = true;
    private LightPhoneStateWindowManager mLightPhoneStateWindowManager;
    private LightWindowManager mLightWindowManager;

    private LightNotificationService notificationService;

    /**
     * Watches four setting keys and expects Boolean values. Any of them turning true replays the
     * first showable queued message. subscreen_switch turning false clears the current and queued
     * messages, and power_supersave_mode_open turning false posts SuperSaveModeEvent(false). The
     * other two keys turning false do nothing.
     */
    private SettingsManager.SettingsListener settingsObserver = new SettingsManager.SettingsListener() {
        @Override
        public List<String> getKeys() {
            List<String> keySet = new ArrayList<>();
            keySet.add(KEY_SUBSCREEN_SWITCH);
            keySet.add(SUBSCREEN_SWITCH_SHOW_NOTIFICATION_CONTENT);
            keySet.add(SUBSCREEN_GESTURE_WAKEUP_MODE);
            keySet.add("power_supersave_mode_open");
            return keySet;
        }

        @Override
        public void onSettingChanged(String key, Object value) {
            if (key == null || value == null) {
                return;
            }
            if ((Boolean) value) {
                LightMessage msg = pollShowableMessage();
                if (msg != null) {
                    showMessage(msg);
                }
            } else {
                if (KEY_SUBSCREEN_SWITCH.equals(key)) {
                    if (mCurrentMessage != null) {
                        clearMessages();
                    }
                } else if ("power_supersave_mode_open".equals(key) && !(Boolean) value) {
                    EventBus.getDefault().post(new SuperSaveModeEvent(false));
                }
            }
        }
    };
    /**
     * Pending messages, highest msgLevel first; addList keeps this order and replaces entries that
     * share type and package.
     */
    private LinkedList<LightMessage> mLightMessages;

    LightDeviceStatusReceiver lightDeviceStatusReceiver;

    private LightMessageManager(Context context) {
        this.mContext = context.getApplicationContext();
        // Created before the settings listener and phone listener are set up below, since both
        // post through sendMessage.
        this.mHandler = new MyHandler(mContext);
        this.mPhoneStateListener = new LightPhoneStateListener(mContext);
        mLightMessages = new LinkedList<LightMessage>();
        SettingsManager.getInstance(mContext.getApplicationContext()).registerListener(settingsObserver);
        initService(true);
        registerReceiver();
        // Published before listening: a host that reports the current call state at once calls
        // back into getInstance from inside this constructor.
        instance = this;
        initTelephone();
    }

    /**
     * Double-checked locking: the unsynchronized read is the fast path, and the second check
     * inside the lock stops two threads from both constructing. The Context matters only on the
     * first call.
     */
    public static LightMessageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LightMessageManager.class) {
                if (instance == null) {
                    instance = new LightMessageManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Created without an explicit Looper, so it binds to the thread that first calls getInstance,
     * which must have a looper, and all message handling runs on that thread.
     */
    private static class MyHandler extends Handler {
        Bundle bundle = new Bundle();

        public MyHandler(Context context) {
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // 1: handle a light message, 2: clear all, 3: replay the queued list, 4: camera state
            switch (msg.what) {
                case 1:
                    instance.handleMessage((LightMessage) msg.obj);
                    break;
                case 2:
                    instance.clearMessages();
                    break;
                case 3:
                    instance.sendList();
                    break;
                case 4:
                    // Expects a Boolean in obj for this code.
                    boolean isCameraRelease = (boolean) msg.obj;
                    instance.setCameraRelease(isCameraRelease);
                    break;
            }
        }
    }

    private void setCameraRelease(boolean isCameraRelease) {
        this.mIsCameraRelease = isCameraRelease;
    }

    /**
     * One receiver takes all three actions and is registered on the application context held in
     * mContext.
     */
    private void registerReceiver() {
        lightDeviceStatusReceiver = new LightDeviceStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction("com.miui.voiceassist.intent.action.FLOAT_STATE_CHANGED");
        filter.addAction("com.miui.powerkeeper.CAMERA_STATE");
        mContext.registerReceiver(lightDeviceStatusReceiver, filter);
    }

    public void initTelephone() {
        ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void clearMessages() {
        if (mCurrentMessage != null) {
            // A fresh message carrying only the current type is enough, since remove matches by
            // type. It is posted, so the window change happens later on the handler thread, while
            // the queue below is emptied at once.
            LightMessage currentMessage = new LightMessage(mCurrentMessage.lightMsgType);
            currentMessage.msgOps = "remove";
            Message msg = Message.obtain();
            msg.obj = currentMessage;
            msg.what = 1;
            this.sendMessage(msg);
        }
        this.mLightMessages.clear();
    }

    private void initService(boolean start) {
        if (start) {
            notificationService = new LightNotificationService(mContext);
            try {
                // registerAsSystemService is invoked by reflection with the app's own package and
                // the service class as the component and 0 as the int argument. Any failure is
                // only logged, and the manager carries on without the listener.
                ReflectHelper.invokeMethodOnWithTypes(NotificationListenerService.class, notificationService, "registerAsSystemService",
                        new Class[]{Context.class, ComponentName.class, int.class},
                        new Object[]{mContext, new ComponentName(mContext.getPackageName(), notificationService.getClass().getCanonicalName()), 0});
            } catch (Exception e) {
                LogUtil.d(LightMessageManager.class, "NotificationListenerService error : " + e.getMessage());
            }
        } else {
            try {
                if (notificationService != null) {
                    ReflectHelper.invokeMethod(notificationService, "unregisterAsSystemService", (Object[]) null);
                    notificationService = null;
                }
            } catch (Exception e) {
                LogUtil.d(LightMessageManager.class, "NotificationListenerService error : " + e.getMessage());
            }
        }
    }

    /**
     * Forces msgOps to show so handleMessage routes the message to show(), whatever operation it
     * held before.
     */
    private void showMessage(LightMessage msg) {
        msg.msgOps = "show";
        Message message = Message.obtain();
        message.obj = msg;
        message.what = 1;
        sendMessage(message);
    }

    /**
     * Inserts msg at index i, where i counts queued items whose msgLevel is higher than msg's.
     * With levels [5, 3, 1] and a new level-3 message, only 5 is higher, so i is 1 and the list
     * becomes [5, new 3, 3, 1]: among equal levels the newest comes first. An entry with the same
     * type and packageName is replaced in place instead and keeps its position; queued messages
     * need a non-null packageName.
     */
    private void addList(LightMessage msg) {
        LogUtil.d(LightMessageManager.class, "addLightMessage msg:" + msg.toString());
        Iterator<LightMessage> iterator = mLightMessages.iterator();
        int i = 0;
        while (true) {
            LogUtil.d(LightMessageManager.class, "check LightMessage msg:" + msg.toString());
            if (!iterator.hasNext()) {
                break;
            }
            LightMessage item = iterator.next();
            if ((item.lightMsgType == msg.lightMsgType) && (item.packageName.equals(msg.packageName))) {
                LogUtil.d(LightMessageManager.class, "已经存在相同的 LightMessage，更新");
                mLightMessages.set(mLightMessages.indexOf(item), msg);
                return;
            } else {
                if (msg.msgLevel < item.msgLevel) {
                    i++;
                }
            }
        }
        this.mLightMessages.add(i, msg);
    }

    /**
     * Replays each queued message through handleMessage in queue order, so each is shown, updated
     * or removed according to its own msgOps.
     */
    private void sendList() {
        for (LightMessage message : this.mLightMessages) {
            LogUtil.d(LightMessageManager.class, "sendList: " + message.toString());
            handleMessage(message);
        }
    }

    public void handleMessage(LightMessage msg) {
        LogUtil.d(LightMessageManager.class, "handleMessage: " + msg.toString());
        // Both window managers are fetched on the first message, so show, update and remove can
        // use them without null checks.
        if (this.mLightWindowManager == null) {
            this.mLightWindowManager = LightWindowManager.getInstance(mContext.getApplicationContext());
        }
        if (this.mLightPhoneStateWindowManager == null) {
            this.mLightPhoneStateWindowManager = LightPhoneStateWindowManager.getInstance(mContext.getApplicationContext());
        }
        // msgOps must not be null; any value other than these three is ignored.
        if (msg.msgOps.equals("show")) {
            show(msg);
        } else if (msg.msgOps.equals("update")) {
            update(msg);
        } else if (msg.msgOps.equals("remove")) {
            remove(msg);
        }
    }

    private void remove(LightMessage msg) {
        int lightMessageType = msg.lightMsgType;
        // Only a removal of the type currently on screen is forwarded to a window manager here;
        // the later steps run for any type.
        if (this.mCurrentMessage != null && this.mCurrentMessage.lightMsgType == lightMessageType) {
            if (msg.lightMsgType == LightMessage.LIGHT_MSG_TYPE_PHONE || msg.lightMsgType == LightMessage.LIGHT_MSG_TYPE_CALL_PHONE) {
                this.mLightPhoneStateWindowManager.onMessageReceived(msg);
            } else {
                this.mLightWindowManager.onLightMessage(msg);
            }
        }
        // Either window manager may hold a message of this type even when it is not current, and
        // each one holding it is cleared.
        if (this.mLightWindowManager != null && this.mLightWindowManager.getLightMessage() != null && this.mLightWindowManager.getLightMessage().lightMsgType == lightMessageType) {
            LogUtil.d(LightMessageManager.class, "setLightMessage remove");
            this.mLightWindowManager.setLightMessage(null);
        }
        if (this.mLightPhoneStateWindowManager != null && this.mLightPhoneStateWindowManager.getLightMessage() != null && this.mLightPhoneStateWindowManager.getLightMessage().lightMsgType == lightMessageType) {
            LogUtil.d(LightMessageManager.class, "phone state remove");
            this.mLightPhoneStateWindowManager.setLightMessage(null);
        }
        if (this.mLightMessages != null) {
            LogUtil.d(LightMessageManager.class, "remove");
            // show queues only must-show messages, so only they are searched for in the queue.
            if (msg.isMustToShow) {
                listRemove(msg);
            }
            // Phone-type removals reach the phone window manager here even when the call message
            // was not current.
            if ((msg.lightMsgType == LightMessage.LIGHT_MSG_TYPE_PHONE || msg.lightMsgType == LightMessage.LIGHT_MSG_TYPE_CALL_PHONE)) {
                this.mLightPhoneStateWindowManager.onMessageReceived(msg);
            }
        }
    }

    /**
     * Drops every queued entry with the same type and packageName, removing through the iterator
     * so the walk can continue.
     */
    private void listRemove(LightMessage msg) {
        Iterator<LightMessage> iterator = this.mLightMessages.iterator();
        while (iterator.hasNext()) {
            LightMessage item = iterator.next();
            if ((item.lightMsgType == msg.lightMsgType) && (item.packageName.equals(msg.packageName))) {
                LogUtil.d(LightMessageManager.class, "listRemove");
                iterator.remove();
            }
        }

    }

    private void show(LightMessage msg) {
        // Displays only while the sub-screen switch is on, isFaceDown is false and the camera is
        // released. Otherwise only must-show music messages are queued, and everything else is
        // dropped.
        if (isSubScreenSwitchOn() && !isFaceDown() && mIsCameraRelease) {
            // Same type as the current message: music, voice and phone types replace the current
            // message and go on as an update, and any other type is dropped. The checks after
            // setmCurrentMessage see the new message, but it has the same type, so at most one
            // branch runs.
            if (msg.msgOps.equals("show") && this.mCurrentMessage != null && msg.lightMsgType == this.mCurrentMessage.lightMsgType) {
                LogUtil.d(LightMessageManager.class, "handleAnimation : a same message, drop!");
                if (this.mCurrentMessage.lightMsgType == LightMessage.LIGHT_MSG_TYPE_MUSIC) {
                    setmCurrentMessage(msg);
                    msg.msgOps = "update";
                    mLightWindowManager.onLightMessage(msg);
                }
                if (this.mCurrentMessage.lightMsgType == LightMessage.LIGHT_MSG_TYPE_PHONE || this.mCurrentMessage.lightMsgType == LightMessage.LIGHT_MSG_TYPE_CALL_PHONE) {
                    setmCurrentMessage(msg);
                    msg.msgOps = "update";
                    mLightPhoneStateWindowManager.onMessageReceived(msg);
                }
                if (this.mCurrentMessage.lightMsgType == LightMessage.LIGHT_MSG_TYPE_VOICE) {
                    setmCurrentMessage(msg);
                    msg.msgOps = "update";
                    mLightWindowManager.onLightMessage(msg);
                }
            } else {
                if (this.mCurrentMessage != null) {
                    // A lower level never preempts: with current level 2 and new level 1, the new
                    // message is queued if must-show and dropped otherwise. An equal or higher
                    // level takes over, and a must-show current message is queued so it can return
                    // later.
                    if (this.mCurrentMessage.msgLevel > msg.msgLevel) {
                        if (msg.isMustToShow) {
                            addList(msg);
                        }
                        return;
                    } else {
                        if (this.mCurrentMessage.isMustToShow) {
                            LightMessage tempMessage = this.mCurrentMessage;
                            // Resetting to show lets pollShowableMessage pick the preempted
                            // message again, since it returns only show messages.
                            if ("show".equals(tempMessage.msgOps) || "update".equals(this.mCurrentMessage.msgOps)) {
                                tempMessage.msgOps = "show";
                            }
                            addList(tempMessage);
                        }
                    }
                }
                if (msg.lightMsgType == LightMessage.LIGHT_MSG_TYPE_PHONE || msg.lightMsgType == LightMessage.LIGHT_MSG_TYPE_CALL_PHONE) {
                    mLightPhoneStateWindowManager.onMessageReceived(msg);
                } else {
                    mLightWindowManager.onLightMessage(msg);
                }
            }
        } else if (msg.isMustToShow && msg.lightMsgType == LightMessage.LIGHT_MSG_TYPE_MUSIC) {
            addList(msg);
        }
    }

    /**
     * Returns the first queued show message from the front, so the highest msgLevel wins.
     * Must-show messages are taken out of the queue; others stay and can be returned again.
     * Returns null when the queue is empty, the switch is off or isFaceDown is true. The camera
     * state is not checked here, but show() checks it.
     */
    public LightMessage pollShowableMessage() {
        for (int i = 0; i < mLightMessages.size(); i++) {
            LightMessage msg = mLightMessages.get(i);
            if (msg.msgOps.equals("show") && isSubScreenSwitchOn() && !isFaceDown()) {
                if (msg.isMustToShow) {
                    mLightMessages.remove(msg);
                }
                return msg;
            }
        }
        return null;
    }

    private boolean isFaceDown() {
        // Returns OrientationChecker's isFrontFaceUp result; show and pollShowableMessage go ahead
        // only when it is false.
        return OrientationChecker.getInstance(mContext.getApplicationContext()).isFrontFaceUp();
    }

    private boolean isSubScreenSwitchOn() {
        return SettingsManager.getInstance(mContext.getApplicationContext()).isSubScreenSwitchOn();
    }

    public boolean isSpecialDisplay() {

        // isOverlayDisabled returns false, so only the sub-display camera check decides the
        // result.
        return Utility.isSubDisplayCameraShowing(mContext) || isOverlayDisabled();
    }

    public boolean isOverlayDisabled() {
        return false;
    }

    /**
     * Only message type 107 produces a broadcast, with the ALARM_SNOOZE action; a null obj or any
     * other type sends nothing.
     */
    public void broadcastAlarmSnooze(Message msg) {
        LightMessage message = (LightMessage) msg.obj;
        if (message != null) {
            int msgtype = message.lightMsgType;
            Intent intent = null;
            if (msgtype == 107) {
                intent = new Intent();
                intent.setAction("com.android.deskclock.ALARM_SNOOZE");
                LogUtil.d(LightMessageManager.class, "broadCastMsg " + "com.android.deskclock.ALARM_DISMISS");
            }
            if (intent != null) {
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * An update for the type on screen goes to the matching window manager. With nothing current,
     * a non-voice update becomes a show and passes through show's checks. An update whose type
     * differs from the current one, or a voice update with nothing current, is ignored.
     */
    private void update(LightMessage msg) {
        if (this.mCurrentMessage != null && this.mCurrentMessage.lightMsgType == msg.lightMsgType) {
            if (msg.lightMsgType == LightMessage.LIGHT_MSG_TYPE_PHONE || msg.lightMsgType == LightMessage.LIGHT_MSG_TYPE_CALL_PHONE) {
                mLightPhoneStateWindowManager.onMessageReceived(msg);
            } else {
                mLightWindowManager.onLightMessage(msg);
            }
        } else if (this.mCurrentMessage == null && msg.lightMsgType != LightMessage.LIGHT_MSG_TYPE_VOICE) {
            msg.msgOps = "show";
            this.show(msg);
        }
    }

    /**
     * Posts through MyHandler with no delay, so callers on any thread have their messages handled
     * on the handler's thread.
     */
    public boolean sendMessage(Message msg) {
        return sendMessageDelayed(msg, 0);
    }

    public boolean sendMessageDelayed(Message msg, long millis) {
        return mHandler.sendMessageDelayed(msg, millis);
    }

    public void setmCurrentMessage(LightMessage mCurrentMessage) {
        this.mCurrentMessage = mCurrentMessage;
    }

    public void releaseInfo() {
    }

    /**
     * Returns the live queue, not a copy; changes made through it change what pollShowableMessage
     * and sendList see.
     */
    public LinkedList<LightMessage> getLightMessages() {
        return mLightMessages;
    }

    public LightMessage getCurrentMessage() {
        return this.mCurrentMessage;
    }
}

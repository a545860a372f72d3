/*
 * Turns status-bar notifications into LightMessage objects for LightMessageManager, sent as
 * Messages with what 1 and msgOps "show" on post, or "remove" when an alarm notification goes
 * away. Posts pass only with the sub-screen switch on, a matching user, the screen off, a package
 * in the build's list, and no near repeat of the last accepted post. mCountSet holds packages with
 * shown notifications: accepted posts add to it and post NotificationEvent(true), and a removal
 * that leaves it empty posts NotificationEvent(false). onListenerConnected creates mCountSet and
 * resolves mContext, so it must run before either callback.
 */
package com.xiaomi.misubscreenui.light.service;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.SubScreenUiApplication;
import com.xiaomi.misubscreenui.light.LightMessageManager;
import com.xiaomi.misubscreenui.light.aod.event.NotificationEvent;
import com.xiaomi.misubscreenui.manager.DeviceManager;
import com.xiaomi.misubscreenui.manager.SettingsManager;
import com.xiaomi.misubscreenui.model.LightMessage;
import com.xiaomi.misubscreenui.utils.LogUtil;
import com.xiaomi.misubscreenui.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import miui.os.Build;

import org.greenrobot.eventbus.EventBus;

/**
 * 灯带的NotificationListenerService类
 */

public class LightNotificationService extends NotificationListenerService {
    /**
     * Obtained from LightMessageManager.getInstance in onCreate or onListenerConnected, whichever
     * finds it null first; every outgoing Message goes through it.
     */
    LightMessageManager messageManager;
    //需要处理的通知应用包名列表，写在资源文件中
    private List<String> sNotificationLists = new ArrayList<>();
    private Context mContext;
    /**
     * lastid, lastpkg and lasttime describe the last accepted post and feed the repeat filter in
     * sBarNPost; a lasttime of 0 lets the first post through the time test.
     */
    private int lastid = -1;
    private String lastpkg = "";
    private long lasttime = 0;
    /**
     * Packages currently counted as shown; being a Set, a package counts once however many of its
     * notifications are posted. Created in onListenerConnected.
     */
    private Set<String> mCountSet;

    /**
     * Constructor used with an explicit Context; a null context returns early and leaves the
     * filter list empty.
     */
    public LightNotificationService(Context con) {
        mContext = con;
        if (mContext == null) {
            return;
        }
        sNotificationLists.clear();
        //区分国内版和国际版，各自不同的通知栏应用列表
        if (Build.IS_INTERNATIONAL_BUILD) {
            sNotificationLists.addAll(Arrays.asList(
                    mContext.getResources().getStringArray(R.array.international_notification_list)));
        } else {
            sNotificationLists.addAll(Arrays.asList(
                    mContext.getResources().getStringArray(R.array.notification_list)));
        }
    }

    /**
     * No-arg constructor, as the framework needs to instantiate a service; mContext and the filter
     * list are left unset here.
     */
    public LightNotificationService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (messageManager == null) {
            messageManager = LightMessageManager.getInstance(getApplicationContext());
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Falls back to the application-wide context so the later SettingsManager and resource
        // calls have a context.
        if (mContext == null) {
            mContext = SubScreenUiApplication.getContext();
        }
        if (messageManager == null) {
            messageManager = LightMessageManager.getInstance(mContext.getApplicationContext());
        }
        // Attaches mContext as base context only when none has been attached yet, so Context
        // methods on this service have something to delegate to.
        if (getBaseContext() == null) {
            attachBaseContext(mContext);
        }
        // A fresh set on each connection, so counts from before a reconnect are dropped.
        mCountSet = new LinkedHashSet<>();
    }

    /**
     * Notification Bar New Notification call back
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);

        //副屏开关关闭时不处理
        if (!SettingsManager.getInstance(mContext.getApplicationContext()).isSubScreenSwitchOn()) {
            return;
        }
        int userId = SettingsManager.getInstance(mContext.getApplicationContext()).getCurrentUserId();
        //区分单双系统的显示
        boolean isSystemUser = userId == 0;
        // Accepts when the current user and the notification's user are both 0, or both non-zero;
        // the notification must also belong to this process's user and arrive while the screen is
        // off. Example: current user 10, notification user 10, process user 10, screen off gives a
        // call to sBarNPost; the same notification with the screen on is ignored.
        if ((isSystemUser && sbn.getUserId() == 0 || !isSystemUser && sbn.getUserId() != 0)
                //多用户拦截判断
                && sbn.getUserId() == UserHandle.myUserId()
                //仅在息屏状态下处理
                && !DeviceManager.sInstance(mContext.getApplicationContext()).isScreenOn()) {
            sBarNPost(sbn);
        }
    }

    /**
     * Notification Bar Notification Remove call back
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        //副屏开关关闭时不处理
        if (!SettingsManager.getInstance(mContext.getApplicationContext()).isSubScreenSwitchOn()) {
            return;
        }
        // Removals skip the user and screen checks that posts go through.
        sBarNRemoved(sbn);
    }

    /**
     * 通知栏消息新增
     * 1. 通知数的控制
     * 2. 灯带上消息的发送(所有可判断的条件应对要在中断之前)
     */
    private void sBarNPost(StatusBarNotification sBarN) {
        String packageName = sBarN.getPackageName();
        LogUtil.d(LightNotificationService.class, "packageName " + packageName + " Posted :" + "notification: " + sBarN
                + " sBarN.getPostTime() " + sBarN.getPostTime());
        int userId = sBarN.getUserId();
        int myUserHandle = UserHandle.myUserId();
        LogUtil.d(LightNotificationService.class, "getUserId " + userId + " myUserHandle: " + myUserHandle);

        //滤重
        if (!((lastid != sBarN.getId() && !lastpkg.equals(packageName))
                || sBarN.getPostTime() - lasttime >= 500)) {
            return;
        }
        //拦截通知栏消息
        if (!sNotificationLists.contains(packageName)) {
            return;
        }
        if (mContext == null) {
            mContext = SubScreenUiApplication.getContext();
        }
        //如果是特殊情况，在此处处理中断
        //捕获Notification相关类
        Notification notification = sBarN.getNotification();
        // Apps often set styled text here, which getString would not return.
        String notifyMsg = Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TITLE), null);
        String notifyText = Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TEXT), null);

        // The first matching branch picks the type: with content hidden, the flag and id checks in
        // the package branches below are skipped; a listed package with no branch of its own gets
        // the normal type.
        LightMessage message = null;
        //如果在设置中关闭了内容显示
        if (!SettingsManager.getInstance(mContext.getApplicationContext()).showNotificationContent()){
            message = new LightMessage(105);
        }
        //日历App
        else if ("com.android.calendar".equals(packageName)) {
            message = new LightMessage(110);
        }
        //如果是闹钟App，只捕获在系统中状态是闹钟情况下的闹钟
        else if ("com.android.deskclock".equals(packageName)
                && notification.getChannelId().equals("channel_id_deskclock_alarm")) {
            // Only alarm-channel notifications with flags exactly 99 are sent; other values end
            // the method before any state changes. A clock notification on another channel falls
            // through to the final branch and gets the normal type.
            if (notification.flags != 99) {
                return;
            } else {
                message = new LightMessage(107);
            }
        }
        //QQ消息
        else if ("com.tencent.mobileqq".equals(packageName)) {
            message = new LightMessage(LightMessage.LIGHT_MSG_TYPE_QQ);
        }
        //微信消息
        else if ("com.tencent.mm".equals(packageName)) {

            message = new LightMessage(LightMessage.LIGHT_MSG_TYPE_WECHAT);
        }
        //短信只处理flags为17的通知
        else if ("com.android.mms".equals(packageName)) {
            // Exact comparison: flags 17 with any further bit set are dropped too.
            if (notification.flags != 17) {
                return;
            } else {
                message = new LightMessage(LightMessage.LIGHT_MSG_TYPE_QQ);
            }
        } else if ("com.google.android.apps.messaging".equals(packageName)) {
            //谷歌信息只处理flags为16的通知
            if (notification.flags != 16) {
                return;
            } else {
                message = new LightMessage(LightMessage.LIGHT_MSG_TYPE_QQ);
            }
        } else if ("com.mi.health".equals(packageName)) {
            //健康App只处理id为300的通知
            if (sBarN.getId() != 300) {
                return;
            } else {
                message = new LightMessage(LightMessage.LIGHT_MSG_TYPE_NORMAL_NOTIFICATION);
            }
        }
        //特殊处理结束
        else{
            //默认消息标题和样式
            message = new LightMessage(LightMessage.LIGHT_MSG_TYPE_NORMAL_NOTIFICATION);
        }
        // Fields are filled after the type is chosen, so every branch shares them; titleMsg and
        // msgText are null when the extras lack a title or text.
        Bitmap appIcon = Utility.drawableToBitmap(Utility.loadAppIcon(mContext, packageName));
        message.titleMsg = notifyMsg;
        message.msgText = notifyText;
        message.appIcon = appIcon;
        message.packageName = packageName;
        message.notification = notification;
        message.msgOps = "show";
        // Message.obtain takes a pooled Message; what 1 with msgOps "show" or "remove" is how both
        // paths hand work to messageManager.
        Message msg = Message.obtain();
        msg.obj = message;
        msg.what = 1;
        messageManager.sendMessage(msg);

        //通知栏有消息来了，看是否已经通知过了，没有就添加上告知Aod App
        if (sNotificationLists.contains(packageName)) {
            //相对最大值做处理，当前为3
            if (mCountSet.size() > 3) {
                //没有来得及清除，清除所有的通知数
                mCountSet.clear();
            }
            // Once the set holds four packages the next accepted post clears it before adding,
            // e.g. four held and a fifth arrives leaves only the fifth.
            mCountSet.add(packageName);
            // Posted on every accepted post, even when the package was already counted.
            EventBus.getDefault().post(new NotificationEvent(true));
        }

        //记录上一个消息的id和包名
        lastid = sBarN.getId();
        // Updated only after a message was sent, so posts dropped by any check above never move
        // the repeat window.
        lastpkg = packageName;
        lasttime = sBarN.getPostTime();
    }

    /**
     * 通知栏消息删除回调
     */
    private void sBarNRemoved(StatusBarNotification sBarN) {
        String packageName = sBarN.getPackageName();
        LogUtil.d(LightNotificationService.class, "packageName " + packageName + " Removed :" + "notification: " + sBarN
                + " sBarN.getPostTime() " + sBarN.getPostTime());
        //拦截通知栏消息
        if (!sNotificationLists.contains(packageName)) {
            return;
        }

        if (mContext == null) {
            mContext = SubScreenUiApplication.getContext();
        }
        //如果是特殊情况，在此处处理中断
        //捕获Notification相关类
        Notification notification = sBarN.getNotification();

        LightMessage message = null;
        if (sNotificationLists.contains(packageName)) {
            // Removing an uncounted package leaves the set as it is, and if the set is already
            // empty NotificationEvent(false) is posted again.
            if (mCountSet.contains(packageName)) {
                mCountSet.remove(packageName);
            }
            //当前唯一的一个通知栏消息被处理了
            if (mCountSet.size() == 0) {
                //发出整屏消息通知
                EventBus.getDefault().post(new NotificationEvent(false));
            }
        }
        //闹钟通知移除时发送移除消息
        if ("com.android.deskclock".equals(packageName)
                && notification.getChannelId().equals("channel_id_deskclock_alarm")) {
            //符合闹钟铃铛响起的flag
            if (notification.flags != 99) {
                // Only the flags value 99 that the post path accepts produces a remove message; it
                // carries just the package, op and notification, with no text or icon.
                return;
            } else {
                message = new LightMessage(107);
                message.packageName = packageName;
                message.msgOps = "remove";
                message.notification = notification;
                Message msg = Message.obtain();
                msg.obj = message;
                msg.what = 1;
                messageManager.sendMessage(msg);
            }
        }
        //特殊处理结束
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

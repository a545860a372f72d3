/*
 * Manages one overlay window on a secondary display that shows one message card at a time.
 * Messages arrive through onLightMessage, which dispatches on msgOps to show, update or remove.
 * Showing builds a view from lightMsgType and swaps it into the card container. It then schedules
 * a wake-up after 150 ms and the view's initdata after 500 ms. When a view asks to fade out, the
 * end of the fade either shows the message held during the animation or calls curtainCall, which
 * polls the next showable message and finishes the window when none is left. isAnimating, the two
 * message fields and iLightView are state shared by all these paths, and gestures on the card
 * remove, dismiss or forward touches.
 */
package com.xiaomi.misubscreenui.light;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.widget.AlarmView;
import com.xiaomi.misubscreenui.light.widget.CalendarView;
import com.xiaomi.misubscreenui.light.widget.CardFrameLayout;
import com.xiaomi.misubscreenui.light.widget.ILightTouchView;
import com.xiaomi.misubscreenui.light.widget.MessageView;
import com.xiaomi.misubscreenui.light.widget.NoNotificationContentView;
import com.xiaomi.misubscreenui.light.widget.NormalNotificationSourceView;
import com.xiaomi.misubscreenui.light.widget.QQView;
import com.xiaomi.misubscreenui.light.widget.VoiceView;
import com.xiaomi.misubscreenui.light.widget.WeChatView;
import com.xiaomi.misubscreenui.light.widget.telephoneview.TelephoneView;
import com.xiaomi.misubscreenui.manager.DeviceManager;
import com.xiaomi.misubscreenui.model.LightMessage;
import com.xiaomi.misubscreenui.utils.LogUtil;
import com.xiaomi.misubscreenui.utils.OnMultiTouchListener;
import com.xiaomi.misubscreenui.utils.ReflectHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 副屏界面显示管理
 */

public class LightWindowManager implements OnLightAnimationChangedListener {
    /**
     * Lazily created singleton. It is volatile so that the double-checked lock in getInstance
     * publishes a fully built object.
     */
    private static volatile LightWindowManager instance;

    /**
     * Black root view that is added to the window. Its only child is mCardFrameLayout.
     */
    private FrameLayout baseLayout;
    /**
     * Card container whose single child is the current ILightView. handleShowMessage replaces that
     * child on each show.
     */
    private CardFrameLayout mCardFrameLayout;
    /**
     * Themed context used to build every card view and to read resources. applyDisplayConfig and
     * updateSubDisplayConfiguration update its resources.
     */
    public ContextThemeWrapper contextThemeWrapper;
    /**
     * Window manager bound to the secondary display, created by initWindowManager. It stays null
     * if that lookup throws, and then addCardViewToWindow adds nothing.
     */
    private WindowManager mNormalShowViewWindowManager;

    /**
     * The view currently shown. handleShowMessage sets it and the end of the fade animator clears
     * it.
     */
    public ILightView iLightView;
    public LightMessageManager messageManager;

    public DeviceManager deviceManager;

    /**
     * True from startLightAnimation until the fade animator ends. Messages from music packages
     * never set it. While it is true, a new "show" is held in lightMessage instead of being
     * displayed.
     */
    public boolean isAnimating;
    /**
     * Sub-screen state captured when the window is added. curtainCall turns the screen off at
     * finish only if it was off at that moment.
     */
    private boolean mIsSubScreenOn;

    /**
     * Guards addView and removeView so the root layout is added at most once until it is removed.
     */
    private boolean mHasAddToWindow;

    /**
     * The message waiting for animationRunnable to pass it to initdata; it is set to null once consumed.
     */
    public LightMessage mLightMessage;

    /**
     * Message that arrived during an animation. The fade animator's end listener shows it and then
     * clears it.
     */
    public LightMessage lightMessage;
    /**
     * Handler bound to the looper of the thread that built the singleton. All delayed runnables
     * and the start of the fade go through it.
     */
    private Handler handler = new Handler();

    /**
     * Last metrics and configuration passed to applyDisplayConfig. updateSubDisplayConfiguration
     * applies them again when the resource density has drifted.
     */
    private DisplayMetrics displayMetrics;
    private Configuration configuration;

    public boolean isDoubleTouch; // 是否双击操作，如果是则不息屏

    private static class AppContextThemeWrapper extends ContextThemeWrapper {

        public AppContextThemeWrapper(Context base, int themeRes) {
            super(base, themeRes);
        }
    }

    /**
     * Posted 150 ms after an animation starts, so the screen is woken before the view's initdata
     * runs at 500 ms.
     */
    private Runnable wakeUpRunnable = new Runnable() {
        @Override
        public void run() {
            wakeUpSubDisplay();

        }
    };

    /**
     * Runs 500 ms after startLightAnimation. Clearing mLightMessage stops a repeated run from
     * initialising the view again with the same message.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            if (iLightView != null && mLightMessage != null) {
                LogUtil.d(LightWindowManager.class, "Light animation start!");
                iLightView.initdata(mLightMessage);
                mLightMessage = null;
            }
        }
    };

    /**
     * The wrapper takes the caller's current configuration so resources resolve as they do for
     * that context. initView runs last because every view and service it creates needs the
     * wrapper.
     */
    private LightWindowManager(Context ctx) {
        contextThemeWrapper = new AppContextThemeWrapper(ctx, R.style.AppTheme);
        contextThemeWrapper.applyOverrideConfiguration(ctx.getResources().getConfiguration());
        initView();
    }

    /**
     * Only the first call uses ctx. Later calls return the existing instance whatever context they
     * pass.
     */
    public static LightWindowManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (LightWindowManager.class) {
                if (instance == null) {
                    instance = new LightWindowManager(ctx);
                }
            }
        }
        return instance;
    }

    @SuppressLint({"WrongConstant", "ClickableViewAccessibility"})
    public void initView() {
        LogUtil.d(LightWindowManager.class, "LightWindow(" + hashCode() + ")" + " init！");
        // mNormalShowViewWindowManager is still null at this point, so initWindowManager creates a
        // new one.
        mNormalShowViewWindowManager = initWindowManager();
        messageManager = LightMessageManager.getInstance(contextThemeWrapper.getApplicationContext());
        deviceManager = DeviceManager.sInstance(contextThemeWrapper.getApplicationContext());

        baseLayout = new FrameLayout(contextThemeWrapper);
        baseLayout.setBackgroundColor(Color.BLACK);
        mCardFrameLayout = new CardFrameLayout(contextThemeWrapper);
        // A hardware layer lets the alpha fade animate the container as one texture.
        mCardFrameLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mCardFrameLayout.setFlingEnalbe(true);
        baseLayout.addView(mCardFrameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCardFrameLayout.setClickable(true);
        // A fling dismisses the current card. The message is marked "remove", sent to the message
        // manager with what = 1, used for an alarm snooze broadcast, and reported as removed.
        mCardFrameLayout.setOnCardFlingListener(new CardFrameLayout.CardFlingListener() {
            @Override
            public void onCardFling(View v) {
                LightMessage message = messageManager.getCurrentMessage();
                if (message != null) {
                    LogUtil.d(LightWindowManager.class, "onCardExited message :" + message.toString());
                    message.msgOps = "remove";
                    Message newMsg = new Message();
                    newMsg.obj = message;
                    newMsg.what = 1;
                    messageManager.sendMessage(newMsg);
                    messageManager.broadcastAlarmSnooze(newMsg);
                    reportRemoveRemind(message);
                }
            }
        });

        // 触摸事件处理
        mCardFrameLayout.setOnTouchListener(new OnMultiTouchListener() {
            @Override
            public void onMultiTouch(View view, MotionEvent event, int times) {
                // A single tap on a type-106 message ends the touch interaction, but only for
                // views that implement ILightTouchView.
                if (times == 1) {
                    LightMessage currentMessage = messageManager.getCurrentMessage();
                    if (currentMessage != null && currentMessage.lightMsgType == 106 && iLightView != null && iLightView instanceof ILightTouchView) {
                        ((ILightTouchView) iLightView).onTouchEnd();
                    }
                }
            }

            @Override
            public void onDoubleTouch(View view, MotionEvent event) {
                // For type 14, a double tap removes the message and sets isDoubleTouch, which
                // stops curtainCall's finish from turning the screen off. For any other type, or
                // no message, it turns the sub-screen off directly.
                LightMessage currentMessage = messageManager.getCurrentMessage();
                if (currentMessage != null && currentMessage.lightMsgType == 14) {
                    isDoubleTouch = true;
                    currentMessage.msgOps = "remove";
                    Message newMsg = new Message();
                    newMsg.obj = currentMessage;
                    newMsg.what = 1;
                    messageManager.sendMessage(newMsg);
                    return;
                }
                deviceManager.letSubScreenOff();
            }


            @Override
            public void onThreeTouch(View view, MotionEvent event) {
                // A triple tap on a phone card opens its popup, if the view handles touch.
                LightMessage currentMessage = messageManager.getCurrentMessage();
                if (currentMessage != null && currentMessage.lightMsgType == LightMessage.LIGHT_MSG_TYPE_PHONE && iLightView != null && iLightView instanceof ILightTouchView) {
                    ((ILightTouchView) iLightView).setupPopupView();
                }
            }
        });
    }

    /**
     * Records whether the sub-screen was already on before the card appeared. curtainCall reads
     * this to decide whether to turn it off again.
     */
    private void addCardViewToWindow(View view) {
        mIsSubScreenOn = deviceManager.isSubScreenOn();
        if (mNormalShowViewWindowManager != null) {
            mNormalShowViewWindowManager.addView(view, getLayoutParams());
            mHasAddToWindow = true;
        }
    }

    /**
     * Fixed 126 x 294 portrait window centred on the display. FLAG_NOT_FOCUSABLE keeps key input
     * going to other windows.
     */
    private WindowManager.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        lp.type = 2037;
        lp.gravity = Gravity.CENTER;
        lp.format = PixelFormat.RGBA_8888;
        lp.y = 0;
        lp.x = 0;
        lp.width = 126;
        lp.height = 294;
        lp.setTitle("LightWindow");
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        return lp;
    }

    private void removeViewFormWindow() {
        // Returns early when the layout was never added, so a second finish does not call
        // removeView again.
        if (baseLayout == null || mNormalShowViewWindowManager == null || !mHasAddToWindow) {
            return;
        }
        try {
            // The flag is cleared before removeView, so even if removal throws, the next show
            // still adds the layout.
            mHasAddToWindow = false;
            mNormalShowViewWindowManager.removeView(baseLayout);
        } catch (Exception e) {
            //ignore!!
        }
    }

    /**
     * Chooses display ID 0x00001000 on API 30 and below, or 2 above it. It then gets a window
     * manager for that display through the reflected createPresentationWindowManager call. Returns
     * null if the lookup or the reflection throws.
     */
    private WindowManager initWindowManager(){
        if(mNormalShowViewWindowManager == null){
            try {
                int displayId = Build.VERSION.SDK_INT <= 30 ? 0x00001000 : 2;
                DisplayManager displayManager = (DisplayManager) contextThemeWrapper.getSystemService(Context.DISPLAY_SERVICE);
                Display display = displayManager.getDisplay(displayId);
                WindowManager presentationWindowManager = (WindowManager) ReflectHelper.invokeMethodWithTypes(contextThemeWrapper.getSystemService(Context.WINDOW_SERVICE), "createPresentationWindowManager", new Class[]{Context.class}, new Object[]{contextThemeWrapper.createDisplayContext(display)});
                return presentationWindowManager;
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            return mNormalShowViewWindowManager;
        }
        return null;
    }

    /**
     * Either turns the sub-screen off or only releases its lock, then tears the window down.
     */
    private void finishLightWindow(boolean letSubScreenOff) {
        LogUtil.d(LightWindowManager.class, "LightWindow finish , screenOff : " + letSubScreenOff);
        if (letSubScreenOff) {
            deviceManager.letSubScreenOff();
        } else {
            deviceManager.releaseSubScreenLock();
        }
        finish();
    }

    /**
     * Blocks the calling thread for 300 ms before removing the window. Listeners are notified
     * before the current message is cleared, so they still receive its type.
     */
    public void finish() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        removeViewFormWindow();
        notifyWindowListeners();
        messageManager.setmCurrentMessage(null);
    }

    /**
     * A null message finishes the window. For "show", "update" and "remove" it calls the matching
     * handler, and any other op is ignored. A null msgOps throws on equals.
     */
    private void parseIntent(LightMessage lightMsg) {

        LogUtil.d(LightWindowManager.class, "parseIntent :" + lightMsg);
        if (lightMsg == null) {
            finish();
        } else if (lightMsg.msgOps.equals("show")) {
            // 在播放动画途中收到消息，暂存新消息并停止当前显示
            if (isAnimating) {
                // The held message is shown later by the fade animator's end listener, not here.
                lightMessage = lightMsg;
                removeLightView();
            } else {
                //没播放动画，直接load view 播放动画
                if (!mHasAddToWindow) {
                    addCardViewToWindow(baseLayout);
                }
                // Fails for a lightMsgType with no matching view; the new message is then dropped
                // and the current view released.
                if (!handleShowMessage(lightMsg)) { // 显示失败
                    LogUtil.d(LightWindowManager.class, "handleShowMessage return false");
                    removeLightView();
                }

            }
        } else if (lightMsg.msgOps.equals("update")) {
            updateLightView(lightMsg);
        } else if (lightMsg.msgOps.equals("remove")) {
            removeLightView();

        }

    }

    /**
     * Updates are applied only while a view is animating, or for music packages, and only while a
     * card view is there. All others are dropped.
     */
    private void updateLightView(LightMessage lightMsg) {
        // 特殊处理下音乐类app，不需要等待开场动画结束
        List<String> musicAppPkgs = Arrays.asList(contextThemeWrapper.getResources().getStringArray(R.array.music_app_pkg));
        String pkg = lightMsg.packageName;
        // The update becomes the current message before the view redraws, so wakeUpSubDisplay
        // reads the new type and call state.
        if ((isAnimating || musicAppPkgs.contains(pkg)) && iLightView != null) {
            messageManager.setmCurrentMessage(lightMsg);
            iLightView.updata(lightMsg);
            wakeUpSubDisplay();
        }
    }

    /**
     * 下一条消息
     */
    public void curtainCall() {
        // Shows the next showable message if the queue yields one. Otherwise it releases the view
        // while still animating, or finishes the window. Example: if the sub-screen was on when
        // the window was added, mIsSubScreenOn is true, finishLightWindow gets false, and only the
        // lock is released.
        LinkedList<LightMessage> messages = messageManager.getLightMessages();
        LogUtil.d(LightWindowManager.class, "curtainCall called with: " + (messages == null ? null : messages.size()));
        if (messages != null && messages.size() > 0) {
            LightMessage shownMessage = messageManager.pollShowableMessage();
            if (shownMessage != null) {
                handleShowMessage(shownMessage);
                return;
            }
        }
        if (isAnimating) {
            removeLightView();
        } else {
            finishLightWindow(!mIsSubScreenOn && !messageManager.isSpecialDisplay() && !isDoubleTouch);
        }
    }

    /**
     * Only changes the view's shown state while the window holds a view.
     */
    public void resumeLightView() {
        if (mHasAddToWindow && iLightView != null) {
            iLightView.setLightShown(true);
        }
    }

    public void pauseLightView() {
        if (mHasAddToWindow && iLightView != null) {
            iLightView.setLightShown(false);
        }
    }

    /**
     * 处理最新消息
     */
    public Boolean handleShowMessage(LightMessage lMsg) {
        // Returns false for a null message or an unsupported type, leaving the current view
        // untouched.
        if (lMsg == null) {
            return false;
        }
        LogUtil.d(LightWindowManager.class, "handleShow message:" + lMsg.toString());

        // Resources must match the sub-display density before the new view is built.
        updateSubDisplayConfiguration();

        ILightView newLightView = createILightView(lMsg);
        if (newLightView == null) {
            return false;
        }
        // reset restores the card after a fling, and alpha 1 undoes a previous fade.
        isDoubleTouch = false;
        mCardFrameLayout.reset();
        mCardFrameLayout.setAlpha(1);
        mCardFrameLayout.removeAllViews();
        mCardFrameLayout.addView((View) newLightView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The new view reports fade-out requests back to this manager.
        newLightView.setOnAnimationChangedListener(this);
        iLightView = newLightView;
        startLightAnimation(lMsg);
        reportShowRemind(lMsg);
        return true;
    }

    /**
     * Does nothing while already animating, so a second call cannot reschedule the runnables.
     * Music packages skip the flag, so their later shows and updates are not held back.
     */
    private void startLightAnimation(LightMessage lMsg) {
        LogUtil.d(LightWindowManager.class, "Light animation init!");
        if (!isAnimating) {
            messageManager.setmCurrentMessage(lMsg);
            mLightMessage = lMsg;
            // 特殊处理下音乐类app，不标记为动画播放中
            List<String> musicAppPkgs = Arrays.asList(contextThemeWrapper.getResources().getStringArray(R.array.music_app_pkg));
            String pkg = lMsg.packageName;
            if (!musicAppPkgs.contains(pkg)) {
                isAnimating = true;
            }
            // Removing before posting leaves at most one pending instance of each runnable.
            handler.removeCallbacks(wakeUpRunnable);
            handler.postDelayed(wakeUpRunnable, 150);
            handler.removeCallbacks(animationRunnable);
            handler.postDelayed(animationRunnable, 500);
        }
    }

    /**
     * Releases the view only while animating. It clears the current message and cancels a pending
     * initdata, but iLightView stays set until the fade ends.
     */
    private void removeLightView() {
        LogUtil.d(LightWindowManager.class, "Light animation stop!");
        if (iLightView != null) {
            if (isAnimating) {
                iLightView.release();

                LogUtil.d(LightWindowManager.class, "Light animation stop! 1 ");
            }
            messageManager.setmCurrentMessage(null);
            handler.removeCallbacks(animationRunnable);

        }
    }

    // 接收到消息，按操作类型处理
    public void onLightMessage(LightMessage lightMsg) {
        parseIntent(lightMsg);
    }

    @Override
    public void onLightAnimationIdle() {
    }

    @Override
    public void fadeOutLightView() {
        // The animator is created once and reused for every fade. Posting it starts the fade on
        // the handler's thread.
        handler.post(() -> {
            if (objectAnimator == null) {
                objectAnimator = createFadeAnimator();
            }
            objectAnimator.start();
        });
    }

    public ObjectAnimator objectAnimator;

    /**
     * Fades the card from opaque to transparent over 300 ms. When the fade ends, it clears the
     * animation state and the view, then shows the held message or moves on through curtainCall.
     */
    public ObjectAnimator createFadeAnimator() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mCardFrameLayout, "alpha", 1, 0);
        objectAnimator.setDuration(300);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Must be cleared before handleShowMessage, because startLightAnimation does
                // nothing while this flag is true.
                isAnimating = false;

                iLightView = null;
                if (lightMessage != null) {
                    // 存在新消息进来直接显示
                    handleShowMessage(lightMessage);
                    lightMessage = null;
                } else {
                    // 淡出结束，对消息进行判断
                    curtainCall();
                }
            }
        });
        return objectAnimator;
    }

    /**
     * 初始化不同类型不同的界面类型
     *
     * @param lMessage 消息类型
     */
    private ILightView createILightView(LightMessage lMessage) {
        ILightView mLightView;
        switch (lMessage.lightMsgType) {
            case LightMessage.LIGHT_MSG_TYPE_NORMAL_NOTIFICATION:
                mLightView = new NormalNotificationSourceView(contextThemeWrapper);
                break;
            case LightMessage.LIGHT_MSG_TYPE_QQ:
                mLightView = new QQView(contextThemeWrapper);
                break;
            case LightMessage.LIGHT_MSG_TYPE_WECHAT:
                mLightView = new WeChatView(contextThemeWrapper);
                break;
            case LightMessage.LIGHT_MSG_TYPE_MESSAGE:
                mLightView = new MessageView(contextThemeWrapper);
                break;
            case LightMessage.LIGHT_MSG_TYPE_VOICE:
                mLightView = new VoiceView(contextThemeWrapper);
                break;
            case LightMessage.LIGHT_MSG_TYPE_PHONE:
                mLightView = new TelephoneView(contextThemeWrapper);
                break;
            case 107:
                mLightView = new AlarmView(contextThemeWrapper);
                break;
            case 110:
                mLightView = new CalendarView(contextThemeWrapper);
                break;
            case 105:
                mLightView = new NoNotificationContentView(contextThemeWrapper);
                break;

            default:
                mLightView = null;
        }

        return mLightView;
    }

    public boolean isAddedToWindow() {
        return mHasAddToWindow;
    }


    /**
     * Keeps the metrics and configuration for later reapplication and applies them to the themed
     * resources right away.
     */
    public void applyDisplayConfig(DisplayMetrics metrics, Configuration configuration) {

        float density = metrics.density;
        int densityDpi = configuration.densityDpi;
        LogUtil.d(LightWindowManager.class, "metrics:" + density + " configuration:" + densityDpi);
        this.displayMetrics = metrics;
        this.configuration = configuration;

        contextThemeWrapper.getResources().updateConfiguration(configuration, metrics);

    }

    /**
     * Applies them again only when the density differs, so views created after a resource reset
     * still use the sub-display density.
     */
    private void updateSubDisplayConfiguration() {
        if (displayMetrics != null && configuration != null) {
            Resources resources = contextThemeWrapper.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            if (metrics.density != displayMetrics.density) {
                LogUtil.d(LightWindowManager.class, "updateSubDisplayConfiguration");
                resources.updateConfiguration(configuration, displayMetrics);
            }
        }
    }

    /**
     * 各类显示唤醒策略
     */
    public void wakeUpSubDisplay() {
        // Types 14 and 16 and an offhook phone call get a 30000 ms user-activity timeout on the
        // window, a wakeupScreen call and a released sub-screen lock. Other types, except music,
        // call wakeUpSubScreen. Without a current message nothing happens.
        LightMessage message = messageManager.getCurrentMessage();
        if (message != null) {
            int type = message.lightMsgType;
            if (type == 16 || type == 14 || (type == LightMessage.LIGHT_MSG_TYPE_PHONE && message.callState == TelephonyManager.CALL_STATE_OFFHOOK)) {
                updateWindowLayout(30000);

                deviceManager.wakeupScreen();
                deviceManager.releaseSubScreenLock();
                LogUtil.d(LightWindowManager.class, "wakeupSubDisplay--> wakeupSubDisplay 30s");
            } else {
                if (type != LightMessage.LIGHT_MSG_TYPE_MUSIC) {
                    deviceManager.wakeUpSubScreen();
                }
                LogUtil.d(LightWindowManager.class, "wakeupSubDisplay--> wakeupSubDisplayAndLock");
            }
        }
    }

    public void updateWindowLayout(int wakelockTimeout) {
        // Runs only after the window holds the root layout, since its params are then the
        // WindowManager.LayoutParams passed to addView.
        if (mHasAddToWindow && baseLayout != null) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) baseLayout.getLayoutParams();
            // The window itself keeps the screen on for this long after the last user activity.
            lp.userActivityTimeout = wakelockTimeout;
            mNormalShowViewWindowManager.updateViewLayout(baseLayout, lp);
        }
    }

    public LightMessage getLightMessage() {
        return lightMessage;
    }

    public void setLightMessage(LightMessage lightMessage) {
        this.lightMessage = lightMessage;
    }

    public void reportShowRemind(LightMessage lightMessage) {
        if (lightMessage != null) {
            String remindType = getRemindType(lightMessage);
            if (remindType != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("remind_type",remindType);
            }

        }
    }


    public void reportRemoveRemind(LightMessage lightMessage) {
        if (lightMessage != null) {
            String remindType = getRemindType(lightMessage);
            if (remindType != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("remind_type",remindType);
            }
        }
    }

    /**
     * Returns null for a phone call that is neither ringing nor offhook, and for any type not
     * listed.
     */
    private String getRemindType(LightMessage lightMessage) {
        String remindType = null;
        int lightMsgType = lightMessage.lightMsgType;
        switch (lightMsgType){
            case LightMessage.LIGHT_MSG_TYPE_PHONE:
                if (lightMessage.callState == TelephonyManager.CALL_STATE_RINGING){
                    remindType = "101";
                }else if (lightMessage.callState == TelephonyManager.CALL_STATE_OFFHOOK){
                    remindType = "1";
                }
                break;
            case LightMessage.LIGHT_MSG_TYPE_NORMAL_NOTIFICATION:
                remindType = "103";
                break;
            case LightMessage.LIGHT_MSG_TYPE_MESSAGE:
                remindType = "102";
                break;
            case 110:
                remindType = "104";
                break;
            case 13:
                remindType = "106";
                break;
            case 14:
                remindType = "2";
                break;
            case 16:
                remindType = "3";
                break;
            case LightMessage.LIGHT_MSG_TYPE_MUSIC:
                remindType = "4";
                break;
            case 106:
                remindType = "107";
                break;
            case 107:
                remindType = "105";
                break;
        }

        return remindType;
    }

    /**
     * Created on the first add, and a listener already in the list is not added again.
     */
    private ArrayList<ILightWindowListener> lightWindowListeners;

    public void addLightWindowListener(ILightWindowListener listener) {
        if (lightWindowListeners == null) {
            lightWindowListeners = new ArrayList<>();
        }
        if (!lightWindowListeners.contains(listener)) {
            lightWindowListeners.add(listener);
        }
    }

    public void removeLightWindowListener(ILightWindowListener listener) {
        if (lightWindowListeners != null) {
            lightWindowListeners.remove(listener);
        }
    }

    private void notifyWindowListeners() {
        LightMessage message = messageManager.getCurrentMessage();
        // -1 signals that no message is current.
        int messageType = -1;
        if (message != null) {
            messageType = message.lightMsgType;
        }
        if (lightWindowListeners != null && lightWindowListeners.size() > 0) {
            // Iterates over a clone so listeners can add or remove themselves during the callback.
            for (ILightWindowListener listener : (ArrayList<ILightWindowListener>) lightWindowListeners.clone()) {
                listener.onStateChanged(messageType);
            }
        }
    }

    /**
     * Empties the card container and cancels pending wake and init runnables. The window stays
     * attached and no flags change.
     */
    public void removeAllView() {
        mCardFrameLayout.removeAllViews();
        handler.removeCallbacks(wakeUpRunnable);
        handler.removeCallbacks(animationRunnable);
    }
}

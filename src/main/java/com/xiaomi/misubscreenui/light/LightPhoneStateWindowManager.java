/*
 * Shows call and phone cards in an overlay window on a secondary display, using a window manager
 * obtained by reflection for that display. Messages enter through onMessageReceived, and
 * parseMessage routes them by msgOps. A "show" adds the black base layout to the window once,
 * builds a card view for the message type, and schedules a wake-up at 150 ms and the card's start
 * at 500 ms. While isTransitioning is set, a new show is parked in lightMessage and the current
 * card is released. When the fade-out animator ends, it shows the parked message or closes the
 * window through finishIfIdle. The current message lives in LightMessageManager and is read and
 * cleared from most paths here.
 */
package com.xiaomi.misubscreenui.light;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import com.xiaomi.misubscreenui.light.widget.WeChatView;
import com.xiaomi.misubscreenui.light.widget.telephoneview.CallView;
import com.xiaomi.misubscreenui.light.widget.telephoneview.TelephoneView;
import com.xiaomi.misubscreenui.manager.DeviceManager;
import com.xiaomi.misubscreenui.model.LightMessage;
import com.xiaomi.misubscreenui.utils.LogUtil;
import com.xiaomi.misubscreenui.utils.OnMultiTouchListener;
import com.xiaomi.misubscreenui.utils.ReflectHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Single instance per process. It registers itself as each card's animation listener, so a card's
 * fadeOutLightView call comes back here and drives the dismiss animation.
 */
public class LightPhoneStateWindowManager implements OnLightAnimationChangedListener {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile LightPhoneStateWindowManager instance;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the singleton, so the
     * first getInstance call must run on a Looper thread, or construction throws. All posted
     * runnables and the fade animator run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by scheduleShowMessage for packages not in music_app_pkg, and cleared only when the
     * dismiss animator ends. While it is set, shows are parked, updates are applied, and
     * finishIfIdle only releases the card.
     */
    public boolean isTransitioning;
    /**
     * The root view added to the window as a whole; mCardFrameLayout inside it holds at most one
     * card at a time.
     */
    private FrameLayout baseLayout;
    private CardFrameLayout mCardFrameLayout;
    /**
     * Last metrics and configuration given to updateDisplayConfig, reapplied before each new card
     * if the resource density has drifted.
     */
    private DisplayMetrics displayMetrics;
    private Configuration configuration;
    private WindowManager mPhoneViewWindowManager;
    /**
     * Whether the sub screen was already on when the window was added; if it was, finishIfIdle
     * leaves it on.
     */
    private boolean mIsSubScreenOn;
    /**
     * Guards addView, removeView and updateViewLayout. It becomes true only after addView returns,
     * so a null window manager keeps it false.
     */
    private boolean mHasAddPhoneViewToWindow;
    /**
     * The card currently inside mCardFrameLayout; cleared when the fade-out ends.
     */
    public ILightView iLightView;
    public LightMessageManager messageManager;
    public DeviceManager deviceManager;
    /**
     * A show message parked during a transition and displayed when the fade-out ends.
     */
    public LightMessage lightMessage;
    /**
     * The message that the pending animationRunnable passes to initdata; cleared once it is used.
     */
    public LightMessage mLightMessage;
    /**
     * Set when a double touch removes a type 14 message, which stops finishIfIdle from turning the
     * screen off; reset on each new card.
     */
    public boolean isDoubleTouchDismissed;
    /**
     * Created on the first fade-out and reused for each one after.
     */
    public ObjectAnimator objectAnimator;
    public ContextThemeWrapper contextThemeWrapper;
    /**
     * Created on the first addWindowListener call.
     */
    private ArrayList<ILightWindowListener> lightWindowListeners;

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static LightPhoneStateWindowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LightPhoneStateWindowManager.class) {
                if (instance == null) {
                    instance = new LightPhoneStateWindowManager(context);
                }
            }
        }
        return instance;
    }

    private LightPhoneStateWindowManager(Context context) {
        // Every view and system service here comes from this themed wrapper, which starts from the
        // given context's configuration.
        contextThemeWrapper = new AppContextThemeWrapper(context, R.style.AppTheme);
        contextThemeWrapper.applyOverrideConfiguration(context.getResources().getConfiguration());
        // initView needs contextThemeWrapper, so it must run after the wrapper is built.
        initView();
    }

    @SuppressLint({"WrongConstant", "ClickableViewAccessibility"})
    public void initView() {
        LogUtil.d(LightPhoneStateWindowManager.class, "LightWindow(" + hashCode() + ") init！");
        // Can be null if the display or the reflected call fails; every window operation then
        // becomes a no-op.
        mPhoneViewWindowManager = initPhoneStateWindowManager();
        messageManager = LightMessageManager.getInstance(contextThemeWrapper);
        deviceManager = DeviceManager.sInstance(contextThemeWrapper);

        baseLayout = new FrameLayout(contextThemeWrapper);
        baseLayout.setBackgroundColor(Color.BLACK);

        mCardFrameLayout = new CardFrameLayout(contextThemeWrapper);
        // A hardware layer lets the alpha fade in createDismissAnimator composite the cached card
        // rather than redraw it every frame.
        mCardFrameLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mCardFrameLayout.setFlingEnalbe(true);
        baseLayout.addView(mCardFrameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mCardFrameLayout.setClickable(true);
        // A fling marks the current message "remove" and sends it with what = 1, and also passes
        // the same Message to broadcastAlarmSnooze. With no current message it does nothing.
        mCardFrameLayout.setOnCardFlingListener(new CardFrameLayout.CardFlingListener() {
            @Override
            public void onCardFling(View view) {
                LightMessage message = messageManager.getCurrentMessage();
                if (message != null) {
                    LogUtil.d(LightPhoneStateWindowManager.class, "onCardExited message :" + message.toString());
                    message.msgOps = "remove";
                    Message msg = new Message();
                    msg.obj = message;
                    msg.what = 1;
                    messageManager.sendMessage(msg);
                    messageManager.broadcastAlarmSnooze(msg);
                }
            }
        });

        mCardFrameLayout.setOnTouchListener(new OnMultiTouchListener() {
            @Override
            public void onMultiTouch(View v, MotionEvent event, int touchCount) {
                // A single touch only ends touch tracking on a type 106 card whose view supports
                // ILightTouchView.
                if (touchCount == 1) {
                    LightMessage message = messageManager.getCurrentMessage();
                    if (message != null && message.lightMsgType == 106
                            && iLightView != null && iLightView instanceof ILightTouchView) {
                        ((ILightTouchView) iLightView).onTouchEnd();
                    }
                }
            }

            @Override
            public void onDoubleTouch(View v, MotionEvent event) {
                LightMessage message = messageManager.getCurrentMessage();
                // For a type 14 message, a double touch removes the message and sets the flag that
                // keeps the screen on in finishIfIdle. For anything else, it turns the sub screen
                // off directly.
                if (message != null && message.lightMsgType == 14) {
                    isDoubleTouchDismissed = true;
                    message.msgOps = "remove";
                    Message msg = new Message();
                    msg.obj = message;
                    msg.what = 1;
                    messageManager.sendMessage(msg);
                    return;
                }
                deviceManager.letSubScreenOff();
            }

            @Override
            public void onThreeTouch(View v, MotionEvent event) {
                LightMessage message = messageManager.getCurrentMessage();
                // Three touches open the popup only on phone or call cards that implement
                // ILightTouchView.
                if (message != null && (message.lightMsgType == LightMessage.LIGHT_MSG_TYPE_PHONE || message.lightMsgType == LightMessage.LIGHT_MSG_TYPE_CALL_PHONE)
                        && iLightView != null && iLightView instanceof ILightTouchView) {
                    ((ILightTouchView) iLightView).setupPopupView();
                }
            }
        });

    }

    private void addPhoneViewToWindow(View view) {
        // The screen state is recorded before the window appears, because adding the window and
        // waking it would change what finishIfIdle sees.
        mIsSubScreenOn = deviceManager.isSubScreenOn();
        if (mPhoneViewWindowManager != null) {
            mPhoneViewWindowManager.addView(view, getLayoutParamsForPhoneState());
            mHasAddPhoneViewToWindow = true;
        }
    }

    /**
     * A fixed-size, centered overlay that is not focusable, so it takes touches but never key
     * focus.
     */
    private WindowManager.LayoutParams getLayoutParamsForPhoneState() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.gravity = Gravity.CENTER;
        params.format = PixelFormat.RGBA_8888;
        params.y = 0;
        params.x = 0;
        params.width = 126;
        params.height = 294;
        params.setTitle("PhoneLightWindow");
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        return params;
    }

    private WindowManager initPhoneStateWindowManager() {
        // Once it has a window manager, it keeps returning the same one.
        if (mPhoneViewWindowManager != null) {
            return mPhoneViewWindowManager;
        }
        try {
            // The sub display id depends on the platform version
            int screenId = Build.VERSION.SDK_INT <= 30 ? 4096 : 2;
            DisplayManager displayManager = (DisplayManager) contextThemeWrapper.getSystemService(Context.DISPLAY_SERVICE);
            // getDisplay returns null for an absent id; createDisplayContext then throws, and the
            // catch returns null.
            Display display = displayManager.getDisplay(screenId);

            Object windowManager = contextThemeWrapper.getSystemService(Context.WINDOW_SERVICE);
            // Calls createPresentationWindowManager by reflection with a context for the sub
            // display, so views added through the result appear on that display.
            Object windowManagerImpl = ReflectHelper.invokeMethodWithTypes(
                    windowManager,
                    "createPresentationWindowManager",
                    new Class[]{Context.class},
                    new Object[]{contextThemeWrapper.createDisplayContext(display)}
            );
            return (WindowManager) windowManagerImpl;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void finishWindow(boolean sleepSubDisplay) {
        LogUtil.d(LightPhoneStateWindowManager.class, "LightWindow finish , screenOff : " + sleepSubDisplay);
        // Either way the window is removed. The flag only decides whether the sub screen is turned
        // off or just has its lock released.
        if (sleepSubDisplay) {
            deviceManager.letSubScreenOff();
        } else {
            deviceManager.releaseSubScreenLock();
        }
        dismissWindow();
    }

    private void removeViewFormWindow() {
        if (baseLayout != null && mPhoneViewWindowManager != null && mHasAddPhoneViewToWindow) {
            try {
                // The flag is cleared before removeView and the exception is swallowed, so a view
                // that is already detached still leaves the state consistent for the next add.
                mHasAddPhoneViewToWindow = false;
                mPhoneViewWindowManager.removeView(baseLayout);
            } catch (Exception e) {
            }
        }
    }


    public void dismissWindow() {
        try {
            // Blocks the calling thread for 300 ms before the window is removed.
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        removeViewFormWindow();
        // Listeners are notified before the current message is cleared, because
        // notifyWindowListeners reads its type; clearing first would always report -1.
        notifyWindowListeners();
        messageManager.setmCurrentMessage(null);
    }

    private void parseMessage(LightMessage message) {
        LogUtil.d(LightPhoneStateWindowManager.class, "parseIntent :" + message);
        // Null messages and any type other than phone or call close the window. Phone messages
        // need a non-null msgOps, and ops other than show, update and remove are ignored.
        if (message == null) {
            dismissWindow();
        } else if (message.lightMsgType != LightMessage.LIGHT_MSG_TYPE_PHONE && message.lightMsgType != LightMessage.LIGHT_MSG_TYPE_CALL_PHONE) {
            dismissWindow();
        } else if (message.msgOps.equals("show")) {
            if (isTransitioning) {
                // The message is parked and the running card released; the dismiss animator's end
                // listener displays it later.
                this.lightMessage = message;
                removePhoneViewView();
                return;
            }
            // The base layout is added once and stays attached across cards until dismissWindow
            // removes it.
            if (!mHasAddPhoneViewToWindow) {
                addPhoneViewToWindow(baseLayout);
            }
            handleShowMessage(message);
        } else if (message.msgOps.equals("update")) {
            updateMessage(message);
        } else if (message.msgOps.equals("remove")) {
            removePhoneViewView();
        }
    }

    private void updateMessage(LightMessage message) {
        // Membership is checked against the music_app_pkg string array by exact package name.
        boolean isMusicApp = Arrays.asList(contextThemeWrapper.getResources().getStringArray(R.array.music_app_pkg)).contains(message.packageName);
        // Updates are applied only mid-transition or for packages listed in music_app_pkg, and
        // only while a card view is there. Any other update is dropped.
        if ((isTransitioning || isMusicApp) && iLightView != null) {
            // Becomes the current message so wakeUpForMessage and the touch handlers see the new
            // state.
            messageManager.setmCurrentMessage(message);
            iLightView.updata(message);
            wakeUpForMessage();
        }
    }

    /**
     * Example: the screen was off when the window was added, the display is not special, and there
     * was no double-touch dismissal, so it sleeps the display. If the screen was already on, it
     * only releases the lock.
     */
    public void finishIfIdle() {
        if (isTransitioning) {
            removePhoneViewView();
            return;
        }
        boolean sleepDisplay = !mIsSubScreenOn
                && !messageManager.isSpecialDisplay()
                && !isDoubleTouchDismissed;
        finishWindow(sleepDisplay);
    }

    /**
     * Posted 150 ms after a show, once the card view is attached.
     */
    private Runnable wakeUpRunnable = new Runnable() {
        @Override
        public void run() {
            wakeUpForMessage();
        }
    };
    /**
     * Posted 500 ms after a show. If removePhoneViewView cancelled it or no card is present, the
     * card is never started.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            if (iLightView != null && mLightMessage != null) {
                LogUtil.d(LightPhoneStateWindowManager.class, "Light animation start!");
                iLightView.initdata(mLightMessage);
                mLightMessage = null;
            }
        }
    };

    public Boolean handleShowMessage(LightMessage message) {
        // Null messages and types with no card view return false, and the current card is left
        // untouched.
        if (message == null)
            return false;
        LogUtil.d(LightPhoneStateWindowManager.class, "handleShow message:" + message.toString());
        // Resources must have the sub display's density before the card view is built.
        updateSubDisplayConfiguration();
        ILightView view = createILightView(message);
        if (view == null) {
            return false;
        }

        isDoubleTouchDismissed = false;
        mCardFrameLayout.reset();
        // The last fade-out leaves alpha at 0, so it is restored before the new card is added.
        mCardFrameLayout.setAlpha(1.0f);
        mCardFrameLayout.removeAllViews();

        mCardFrameLayout.addView((View) view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Lets the card call fadeOutLightView here when its animation finishes.
        view.setOnAnimationChangedListener(this);
        iLightView = view;
        scheduleShowMessage(message);
        return true;
    }

    private void scheduleShowMessage(LightMessage message) {
        LogUtil.d(LightPhoneStateWindowManager.class, "Light animation init!");
        // Does nothing mid-transition. Packages in music_app_pkg never set isTransitioning, so
        // their next show is not parked, and updateMessage still accepts their updates.
        if (!isTransitioning) {
            messageManager.setmCurrentMessage(message);
            this.mLightMessage = message;
            boolean isMusicApp = Arrays.asList(contextThemeWrapper.getResources().getStringArray(R.array.music_app_pkg)).contains(message.packageName);
            if (!isMusicApp) {
                isTransitioning = true;
            }

            // Removing before posting keeps at most one pending copy of each runnable when shows
            // arrive quickly.
            handler.removeCallbacks(wakeUpRunnable);
            handler.postDelayed(wakeUpRunnable, 150);

            handler.removeCallbacks(animationRunnable);
            handler.postDelayed(animationRunnable, 500);
        }
    }

    /**
     * Only calls release during a transition. It clears the current message and cancels the
     * pending card start, while a pending wake-up stays and does nothing because the current
     * message is null.
     */
    private void removePhoneViewView() {
        LogUtil.d(LightPhoneStateWindowManager.class, "Light animation stop!");
        if (iLightView != null) {
            if (isTransitioning) {
                iLightView.release();
                LogUtil.d(LightPhoneStateWindowManager.class, "Light animation stop! 1 ");
            }
            messageManager.setmCurrentMessage(null);
            handler.removeCallbacks(animationRunnable);
        }
    }

    /**
     * Entry point for messages from outside; all routing happens in parseMessage.
     */
    public void onMessageReceived(LightMessage message) {
        parseMessage(message);
    }

    @Override
    public void onLightAnimationIdle() {
    }

    @Override
    public void fadeOutLightView() {
        // Posted so the animator starts on the handler's thread, whatever thread the card calls
        // from.
        handler.post(() -> {
            if (objectAnimator == null)
                objectAnimator = createDismissAnimator();
            objectAnimator.start();
        });
    }

    public ObjectAnimator createDismissAnimator() {
        // Fades mCardFrameLayout from alpha 1 to 0 over 300 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mCardFrameLayout, "alpha", 1.0f, 0.0f);
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The transition is cleared first so the parked message's show is not parked
                // again. Example: a call arrives during a card, is parked, and once the fade ends
                // handleShowMessage displays it before lightMessage is cleared.
                isTransitioning = false;
                iLightView = null;
                if (lightMessage != null) {
                    handleShowMessage(lightMessage);
                    lightMessage = null;
                } else {
                    finishIfIdle();
                }
            }
        });
        return animator;
    }

    /**
     * Returns a new card per message; an unmatched type gives null, and handleShowMessage then
     * reports false.
     */
    private ILightView createILightView(LightMessage message) {
        int type = message.lightMsgType;
        switch (type) {
            case LightMessage.LIGHT_MSG_TYPE_PHONE:
                return new TelephoneView(contextThemeWrapper);
            case LightMessage.LIGHT_MSG_TYPE_CALL_PHONE:
                return new CallView(contextThemeWrapper);
            case LightMessage.LIGHT_MSG_TYPE_NORMAL_NOTIFICATION:
                return new NormalNotificationSourceView(contextThemeWrapper);
            case LightMessage.LIGHT_MSG_TYPE_QQ:
                return new QQView(contextThemeWrapper);
            case LightMessage.LIGHT_MSG_TYPE_WECHAT:
                return new WeChatView(contextThemeWrapper);
            case LightMessage.LIGHT_MSG_TYPE_MESSAGE:
                return new MessageView(contextThemeWrapper);
            case 105:
                return new NoNotificationContentView(contextThemeWrapper);
            case 107:
                return new AlarmView(contextThemeWrapper);
            case 110:
                return new CalendarView(contextThemeWrapper);
            default:
                return null;
        }
    }

    /**
     * Stores both values for later checks and applies them to the wrapper's resources at once.
     */
    public void updateDisplayConfig(DisplayMetrics displayMetrics, Configuration configuration) {
        float metricsDensity = displayMetrics.density;
        int configDensity = configuration.densityDpi;
        LogUtil.d(LightPhoneStateWindowManager.class, "metrics:" + metricsDensity + " configuration:" + configDensity);
        this.displayMetrics = displayMetrics;
        this.configuration = configuration;
        contextThemeWrapper.getResources().updateConfiguration(configuration, displayMetrics);
    }

    private void updateSubDisplayConfiguration() {
        // Does nothing before updateDisplayConfig is called, and reapplies only when the resource
        // density differs exactly from the stored one.
        if (displayMetrics != null && configuration != null) {
            float displayDensity = contextThemeWrapper.getResources().getDisplayMetrics().density;
            if (displayDensity != displayMetrics.density) {
                LogUtil.d(LightPhoneStateWindowManager.class, "updateSubDisplayConfiguration");
                contextThemeWrapper.getResources().updateConfiguration(configuration, displayMetrics);
            }
        }
    }

    public void wakeUpForMessage() {
        LightMessage message = messageManager.getCurrentMessage();
        if (message != null) {
            // Example: a ringing phone message is not OFFHOOK, so it takes the wake-and-lock
            // branch; once answered it is OFFHOOK and gets the 30 000 ms timeout instead.
            if (message.lightMsgType == 16 || message.lightMsgType == LightMessage.LIGHT_MSG_TYPE_MUSIC || message.lightMsgType == 14
                    || (message.lightMsgType == LightMessage.LIGHT_MSG_TYPE_PHONE && message.callState == TelephonyManager.CALL_STATE_OFFHOOK)
                    || (message.lightMsgType == LightMessage.LIGHT_MSG_TYPE_CALL_PHONE && message.callState == TelephonyManager.CALL_STATE_OFFHOOK)) {
                updateWindowLayout(30000);
                deviceManager.wakeupScreen();
                deviceManager.releaseSubScreenLock();
                LogUtil.d(LightPhoneStateWindowManager.class, "wakeupSubDisplay--> wakeupSubDisplay 30s");
            } else {
                deviceManager.wakeUpSubScreen();
                LogUtil.d(LightPhoneStateWindowManager.class, "wakeupSubDisplay--> wakeupSubDisplayAndLock");
            }
        }
    }

    public void updateWindowLayout(int timeout) {
        // Applies the timeout to the window's layout params, and only once the view has been added.
        if (mHasAddPhoneViewToWindow && baseLayout != null) {
            // The view's layout params are the WindowManager.LayoutParams passed to addView. The
            // flag guarantees the window manager was non-null when the view was added.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) baseLayout.getLayoutParams();
            // The window itself keeps the screen on for this long after the last user activity.
            params.userActivityTimeout = timeout;
            mPhoneViewWindowManager.updateViewLayout(baseLayout, params);
        }
    }

    /**
     * Adds no behavior over ContextThemeWrapper.
     */
    private static class AppContextThemeWrapper extends ContextThemeWrapper {
        public AppContextThemeWrapper(Context base, int themeres) {
            super(base, themeres);
        }
    }

    /**
     * The message parked for display after the current fade-out, or null.
     */
    public LightMessage getLightMessage() {
        return lightMessage;
    }

    /**
     * Setting this during a transition chooses what the dismiss animator shows next.
     */
    public void setLightMessage(LightMessage message) {
        this.lightMessage = message;
    }

    // Maps a light message type (and call state) to its remind code
    private String getMessageTypeCode(LightMessage message) {
        switch (message.lightMsgType) {
            case LightMessage.LIGHT_MSG_TYPE_PHONE:
            case LightMessage.LIGHT_MSG_TYPE_CALL_PHONE:
                // Phone and call types share this branch, so only callState matters: ringing gives
                // one code, offhook another, and any other state null.
                if (message.callState == TelephonyManager.CALL_STATE_RINGING) {
                    return "101";
                } else
                    return message.callState == TelephonyManager.CALL_STATE_OFFHOOK ? "1" : null;
            case 13:
                return "106";
            case 14:
                return "2";
            case 16:
                return "3";
            case LightMessage.LIGHT_MSG_TYPE_MUSIC:
                return "4";
            case LightMessage.LIGHT_MSG_TYPE_NORMAL_NOTIFICATION:
                return "103";
            case LightMessage.LIGHT_MSG_TYPE_MESSAGE:
                return "102";
            case 110:
                return "104";
            case 106:
                return "107";
            case 107:
                return "105";
            default:
                return null;
        }
    }

    public void addWindowListener(ILightWindowListener listener) {
        if (lightWindowListeners == null)
            lightWindowListeners = new ArrayList<>();

        // Duplicates are rejected by equals, so adding the same listener twice registers it once.
        if (!lightWindowListeners.contains(listener))
            lightWindowListeners.add(listener);
    }

    public void removeWindowListener(ILightWindowListener listener) {
        if (lightWindowListeners != null)
            lightWindowListeners.remove(listener);
    }

    private void notifyWindowListeners() {
        LightMessage message = messageManager.getCurrentMessage();
        int messageType = -1;
        if (message != null)
            messageType = message.lightMsgType;
        if (lightWindowListeners != null && lightWindowListeners.size() > 0) {
            // Iterates over a clone, so a listener can add or remove listeners from onStateChanged
            // without a ConcurrentModificationException.
            ArrayList<ILightWindowListener> listeners = (ArrayList<ILightWindowListener>) lightWindowListeners.clone();
            for (ILightWindowListener listener : listeners) {
                listener.onStateChanged(messageType);
            }
        }
    }

    /**
     * Clears the cards and both pending runnables, but leaves the window, iLightView and the
     * transition flag as they are.
     */
    public void removeAllView() {
        mCardFrameLayout.removeAllViews();
        handler.removeCallbacks(wakeUpRunnable);
        handler.removeCallbacks(animationRunnable);
    }
}

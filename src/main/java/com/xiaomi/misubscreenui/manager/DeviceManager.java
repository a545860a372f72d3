/*
 * Controls the power state of a secondary screen. A single shared instance holds the PowerManager
 * and the raw "power" service binder, and forwards wake, turn-off and query calls to
 * PowerManagerProxy. wakeUpSubScreen takes a bright-screen wake lock and keeps it in one field
 * guarded by a static lock. releaseSubScreenLock and letSubScreenOff can later drop that lock from
 * any thread.
 */
package com.xiaomi.misubscreenui.manager;

import android.content.Context;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ServiceManager;

import com.xiaomi.misubscreenui.utils.LogUtil;
import com.xiaomi.misubscreenui.utils.PowerManagerProxy;

public class DeviceManager {

    private Context mContext;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Raw binder for the "power" service; every sub-screen call passes it to PowerManagerProxy
     * rather than using mPowerManager.
     */
    private IBinder mIPowerManagerForSubScreen;
    /**
     * Static lock guarding mWakeLock; wake, release and turn-off all synchronize on it.
     */
    private static final Object mObject = new Object();
    private static volatile DeviceManager instance = null;

    private DeviceManager(Context context) {
        mContext = context;
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mIPowerManagerForSubScreen = ServiceManager.getService("power");
    }

    /**
     * Double-checked locking on the volatile field; only the first caller's Context is kept, and
     * later arguments are ignored.
     */
    public static DeviceManager sInstance(Context context) {
        if (DeviceManager.instance == null) {
            synchronized (DeviceManager.class) {
                if (DeviceManager.instance == null) {
                    DeviceManager.instance = new DeviceManager(context);
                }
            }
        }
        return DeviceManager.instance;
    }

    /**
     * Wakes the sub screen and holds it on until releaseSubScreenLock or letSubScreenOff.
     */
    public void wakeUpSubScreen() {
        PowerManagerProxy.wakeUpSubScreen(mIPowerManagerForSubScreen);
        synchronized (mObject) {
            // The null check means repeated wake calls create and acquire one lock, instead of
            // stacking acquisitions that would each need a release.
            if (mWakeLock == null) {
                mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "misubscreenui:SubScreen");
                mWakeLock.acquire();
            }
        }
    }

    public void setMainDisplayOFF() {
        PowerManagerProxy.setMainScreenOFF(mPowerManager);

    }

    public void releaseSubScreenLock() {
        synchronized (mObject) {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                LogUtil.d(DeviceManager.class, "mSubWakeLock is held , Release it");
                try {
                    mWakeLock.release();
                } catch (Exception e) {
                }
                // Cleared even if release threw, so the next wakeUpSubScreen builds a fresh lock.
                mWakeLock = null;
            }
            LogUtil.d(DeviceManager.class, "releaseSubDisplayLock");
        }

    }

    public void letSubScreenOff() {
        // The wake lock is dropped before the turn-off call, so nothing is left holding the screen
        // bright.
        releaseSubScreenLock();
        PowerManagerProxy.turnOffSubScreen(mIPowerManagerForSubScreen);

    }

    /**
     * Same proxy wake call as wakeUpSubScreen, but it takes no wake lock, so the screen is not
     * held on afterwards.
     */
    public void wakeupScreen() {
        PowerManagerProxy.wakeUpSubScreen(mIPowerManagerForSubScreen);
        LogUtil.d(DeviceManager.class, "wakeup sub display !");
    }

    public boolean isSubScreenOn() {
        return PowerManagerProxy.isSubScreenOn(mIPowerManagerForSubScreen);
    }

    public boolean isScreenOn() {
        return mPowerManager.isInteractive();
    }

}

/*
 * Wakes, turns off and queries a secondary display through raw binder transactions to the power
 * service, and puts the main screen to sleep through PowerManager. Each binder call takes the
 * service binder from the caller and does nothing, or returns false, when that binder is null.
 */
package com.xiaomi.misubscreenui.utils;

import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PowerManagerProxy {
    public static final int CODE_TURN_ON_SUB_DISPLAY = 16777212;
    public static final int CODE_TURN_OFF_SUB_DISPLAY = 16777211;
    public static final int CODE_GET_SUB_SCREEN_POWER_STATE = 16777209;

    private static Method subDisplayOnMethod = null;
    private static Method subDisplayOffMethod = null;
    private static Method subScreenStateMethod = null;
    private static Field subScreenStateField = null;
    private static Method goToSleepMethod;

    /**
     * Reply value that isSubScreenOn treats as on; any other int counts as off.
     */
    private static final int SUB_SCREEN_ON_FLAG = 0x1;

    private static void turnOnOrOFFSubDisplay(IBinder powerServ, int code, String caller) {
        if (powerServ != null) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            // The service checks this token before reading the uptime and caller string that
            // follow.
            data.writeInterfaceToken("android.os.IPowerManager");
            data.writeLong(SystemClock.uptimeMillis());
            data.writeString(caller);
            try {
                // One-way: transact returns without waiting, nothing is read back, and a
                // RemoteException is dropped.
                powerServ.transact(code, data, reply, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
    }

    public static void wakeUpSubScreen(IBinder powerServ) {
        LogUtil.se(PowerManagerProxy.class, "wakeUpSubScreen");
        turnOnOrOFFSubDisplay(powerServ, PowerManagerProxy.CODE_TURN_ON_SUB_DISPLAY, "MISUB_REQUEST_WAKE");
    }

    public static void turnOffSubScreen(IBinder powerServ) {
        LogUtil.se(PowerManagerProxy.class, "turnOffSubScreen");
        turnOnOrOFFSubDisplay(powerServ, PowerManagerProxy.CODE_TURN_OFF_SUB_DISPLAY, "MISUB_REQUEST_SLEEP");
    }

    public static  boolean isSubScreenOn(IBinder powerServ) {
        if (powerServ != null) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInterfaceToken("android.os.IPowerManager");
            try {
                // Synchronous call. A true result needs both a handled transaction and a first
                // reply int of 1, so a reply of 0, a RemoteException or a null binder all give
                // false.
                return powerServ.transact(PowerManagerProxy.CODE_GET_SUB_SCREEN_POWER_STATE, data, reply, 0x0) && SUB_SCREEN_ON_FLAG == reply.readInt();
            } catch (RemoteException e) {
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
        return false;
    }

    public static void setMainScreenOFF(PowerManager powerMgr) {
        powerMgr.goToSleep(SystemClock.uptimeMillis());
    }

    private static final String MIUI_MULTI_DMS_NAME = "miui_multi_display";

}

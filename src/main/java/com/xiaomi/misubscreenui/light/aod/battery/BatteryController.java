/*
 * Tracks the device's battery state for the always-on display and pushes it to registered
 * listeners. Battery broadcasts arrive in onReceive, which updates one shared BatteryStatus and
 * notifies callbacks with a copy whose level is clamped to 0–100. Charge speed comes from one of
 * two paths chosen once by SUPPORT_BROADCAST_QUICK_CHARGE: dedicated charge-type broadcasts, or
 * delayed polling of a power-center content provider. A charge-level animation can hold the
 * displayed level through setIsChargeLevelAnimationRunning, and a delayed runnable later
 * reconciles it with the real level. All level and speed state is touched from the main-thread
 * Handler, broadcast delivery and AsyncTask's onPostExecute.
 */
package com.xiaomi.misubscreenui.light.aod.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;

import com.xiaomi.misubscreenui.light.aod.AODSettings;
import com.xiaomi.misubscreenui.light.charge.MiuiChargeController;
import com.xiaomi.misubscreenui.utils.LogUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class BatteryController extends BroadcastReceiver {
    private static final String TAG = "BatteryController";
    /**
     * Static so isCharging() can be read without an instance; true only when the last battery
     * broadcast was charging or full and some plug source was reported.
     */
    private static boolean mCharging;
    protected boolean mCharged;
    protected boolean mPluggedIn;

    private static BatteryController sInstance;

    /**
     * NONE, WIRELESS and WIRED are the wireState values checkWireState returns, and NONE also
     * marks an unknown chargeDeviceType; NORMAL through SUPER_SUPER_QUICK are the chargeSpeed
     * values, ordered from slowest to fastest.
     */
    public static final int NONE = -1;
    public static final int NORMAL = 0;
    public static final int QUICK = 1;
    public static final int SUPER_QUICK = 2;
    public static final int SUPER_SUPER_QUICK = 3;
    public static final int WIRELESS = 10;
    public static final int WIRED = 11;

    private static final String EXTRA_HVDCP_TYPE = "miui.intent.extra.hvdcp_type";
    private static final String ACTION_HVDCP_TYPE = "miui.intent.action.ACTION_HVDCP_TYPE";

    public static final String ACTION_QUICK_CHARGE_TYPE =
            "miui.intent.action.ACTION_QUICK_CHARGE_TYPE";
    public static final String EXTRA_QUICK_CHARGE_TYPE =
            "miui.intent.extra.quick_charge_type";

    private static final String ACTION_WIRELESS_TX_TYPE =
            "miui.intent.action.ACTION_WIRELESS_TX_TYPE";
    private static final String EXTRA_WIRELESS_TX_TYPE =
            "miui.intent.extra.wireless_tx_type";

    private static String PROVIDER_POWER_CENTER = "content://com.miui.powercenter.provider";
    private static String METHOD_GET_POWER_SUPPLY_INFO = "getPowerSupplyInfo";
    private static String KEY_QUICK_CHARGE = "quick_charge";

    /**
     * Read once at class load: true if either property equals 1. When true, charge types come from
     * the quick-charge and HVDCP broadcasts; when false, onReceive polls the power center instead.
     */
    public static final boolean SUPPORT_BROADCAST_QUICK_CHARGE = SystemProperties.getInt("persist.quick.charge.detect", 0) == 1
            || SystemProperties.getInt("persist.vendor.quick.charge", 0) == 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface WireState {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface ChargeSpeed {}

    /**
     * Set by the first ACTION_BATTERY_CHANGED; until then mBatteryStatus holds constructor
     * placeholders, so addCallback and notifyBatteryStatus avoid handing it out.
     */
    private boolean mHasReceivedBattery = false;
    private Handler mHandler = new Handler();
    private Context mContext;
    private BatteryStatus mBatteryStatus;
    /**
     * Latest level from the broadcast, unclamped. It can differ from mBatteryStatus.level while
     * the charge animation or its hold flag blocks level updates.
     */
    private int mRealLevel;
    /**
     * Last types from the charge-type broadcasts. They start at 0, not NONE, until a broadcast
     * arrives.
     */
    private int mWiredChargeType;
    private int mWirelessChargeType;
    private final ArrayList<BatteryStateChangeCallback> mChangeCallbacks =
            new ArrayList<BatteryStateChangeCallback>();
    private boolean mIsChargeLevelAnimationRunning;
    /**
     * Set when the charge animation stops and cleared by mNotUpdateLevelRunnable 3 seconds later,
     * so the animated level is not replaced immediately.
     */
    private boolean mNotUpdateLevelWhenBatteryChange;
    ContentObserver mBatteryModeChangeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
        }
    };

    private Runnable mUpdateChargingFromPowerCenterRunnable = new Runnable() {

        @Override
        public void run() {
            getChargingStatusFromPowerCenter();
        }
    };

    Runnable mNotUpdateLevelRunnable = new Runnable() {

        @Override
        public void run() {
            mNotUpdateLevelWhenBatteryChange = false;

            // Snaps to the real level only if it moved in a direction that makes sense. Example:
            // shown 80, real 78 and not charging gives 78. The same values while charging keep 80,
            // so the level never drops during charging. A real 82 always wins.
            if (mRealLevel < mBatteryStatus.level && !mBatteryStatus.isCharging() ||
                    mRealLevel > mBatteryStatus.level) {
                mBatteryStatus.level = mRealLevel;
                notifyBatteryStatusChanged();
            }
        }

    };

    public interface BatteryStateChangeCallback {
        void onBatteryLevelChanged(BatteryStatus batteryStatus);
    }

    /**
     * Private; the single instance comes from getInstance. The status starts with unknown status,
     * zero plug, level and wire state, NORMAL speed and no device type.
     */
    private BatteryController(Context context) {
        mContext = context;

        mBatteryStatus = new BatteryStatus(BatteryManager.BATTERY_STATUS_UNKNOWN,
                0, 0, 0,
                NORMAL, BatteryController.NONE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ACTION_QUICK_CHARGE_TYPE);
        filter.addAction(ACTION_WIRELESS_TX_TYPE);
        filter.addAction(ACTION_HVDCP_TYPE);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY + 1);
        context.registerReceiver(this, filter);
        context.getContentResolver().registerContentObserver(Settings.System.
                getUriFor(AODSettings.POWER_SAVE_MODE), false, mBatteryModeChangeObserver);
        context.getContentResolver().registerContentObserver(Settings.Secure.
                getUriFor(AODSettings.EXTREME_POWER_SAVE_MODE), false, mBatteryModeChangeObserver);
        mBatteryModeChangeObserver.onChange(false);
    }

    /**
     * Returns null if no instance exists yet and context is null. The first non-null context is
     * kept for the life of the process.
     */
    public static synchronized BatteryController getInstance(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new BatteryController(context);
        }
        return sInstance;
    }

    public BatteryStatus getBatteryStatus() {
        return mBatteryStatus;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The order below matters: plug-in transition handling and polling read the previous
        // mBatteryStatus.plugged, and the change check must see the old plugged and status before
        // they are overwritten.
        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            mHasReceivedBattery = true;
            mRealLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Any non-zero EXTRA_PLUGGED (AC, USB or wireless) counts as plugged in.
            mPluggedIn = plugged != 0;

            MiuiChargeController.getInstance(context.getApplicationContext());
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            mCharged = status == BatteryManager.BATTERY_STATUS_FULL;
            boolean charging = mCharged || status == BatteryManager.BATTERY_STATUS_CHARGING;

            if ((charging && mPluggedIn) != mCharging) {
                mCharging = charging && mPluggedIn;
                mBatteryModeChangeObserver.onChange(false);
            }
            int wireState = checkWireState(plugged, status);
            // On an unplugged-to-plugged transition, any level hold from an earlier animation is
            // dropped so the new charging session shows real levels.
            if (!BatteryStatus.isPluggedIn(mBatteryStatus.plugged)
                    && BatteryStatus.isPluggedIn(plugged)) {
                mIsChargeLevelAnimationRunning = false;
                mNotUpdateLevelWhenBatteryChange = false;
            }
            if (!SUPPORT_BROADCAST_QUICK_CHARGE) {
                boolean pluggedAndCharging = BatteryStatus.isPluggedIn(plugged)
                        && BatteryStatus.isChargingOrFull(status);
                // Leaving the plugged-and-charging state resets speed and device type and cancels
                // any pending power-center polls.
                if (!pluggedAndCharging) {
                    mBatteryStatus.chargeSpeed = NORMAL;
                    mBatteryStatus.chargeDeviceType = BatteryController.NONE;
                    mHandler.removeCallbacks(mUpdateChargingFromPowerCenterRunnable);
                }

                // Polls are scheduled only on entry to charging, judged by the status still stored
                // from the previous broadcast. Repeated charging broadcasts therefore do not
                // restart the 1 s, 3 s, 20 s and 120 s schedule.
                if (pluggedAndCharging && !mBatteryStatus.isCharging()) {
                    mHandler.removeCallbacks(mUpdateChargingFromPowerCenterRunnable);
                    // Poll the power center several times until it reports quick charging
                    mHandler.postDelayed(mUpdateChargingFromPowerCenterRunnable, 1000);
                    mHandler.postDelayed(mUpdateChargingFromPowerCenterRunnable, 3000);
                    mHandler.postDelayed(mUpdateChargingFromPowerCenterRunnable, 20 * 1000);
                    mHandler.postDelayed(mUpdateChargingFromPowerCenterRunnable, 120 * 1000);
                }
            }
            // This must run before plugged and status are overwritten, because it compares against
            // them. It also stores the new level as a side effect, unless the charge animation holds it.
            boolean isBatteryStatusChanged = isBatteryStatusChanged(mRealLevel, plugged, status);
            mBatteryStatus.plugged = plugged;
            mBatteryStatus.wireState = wireState;
            mBatteryStatus.status = status;
            if (isBatteryStatusChanged) {
                // When SUPPORT_BROADCAST_QUICK_CHARGE is true, this picks the stored wired or
                // wireless type for the new wireState; otherwise the existing device type is kept.
                mBatteryStatus.chargeDeviceType = getCurrentChargeDeviceType(mBatteryStatus.wireState, mBatteryStatus.chargeDeviceType);
                mBatteryStatus.chargeSpeed = getChargeSpeed(mBatteryStatus.wireState, mBatteryStatus.chargeDeviceType);
                notifyBatteryStatusChanged();
            }
        }  else if (ACTION_QUICK_CHARGE_TYPE.equals(intent.getAction())
                && SUPPORT_BROADCAST_QUICK_CHARGE) {
            // Handled only when SUPPORT_BROADCAST_QUICK_CHARGE is true. A missing extra yields
            // NONE, which onChargeDeviceTypeChanged ignores.
            mWiredChargeType = intent.getIntExtra(EXTRA_QUICK_CHARGE_TYPE, NONE);
            onChargeDeviceTypeChanged(mWiredChargeType);
        } else if (ACTION_WIRELESS_TX_TYPE.equals(intent.getAction())) {
            // Wireless and HVDCP types are accepted whether or not SUPPORT_BROADCAST_QUICK_CHARGE
            // is set.
            mWirelessChargeType = intent.getIntExtra(EXTRA_WIRELESS_TX_TYPE, NONE);
            onChargeDeviceTypeChanged(mWirelessChargeType);
        } else if (ACTION_HVDCP_TYPE.equals(intent.getAction())) {
            mWiredChargeType = intent.getIntExtra(EXTRA_HVDCP_TYPE, NONE);
            onChargeDeviceTypeChanged(mWiredChargeType);
        }
    }

    /**
     * Listeners receive a fresh BatteryStatus with the level clamped by formatBatteryLevel, so
     * they never hold the live mBatteryStatus through this path.
     */
    private void notifyBatteryStatusChanged() {
        if (mBatteryStatus == null) {
            return;
        }
        LogUtil.d(BatteryController.class, "notifyBatteryStatusChanged: "
                + " status: " + mBatteryStatus.statusStr()
                + " isPlugged: " + mBatteryStatus.pluggedStr()
                + " level: " + mBatteryStatus.level
                + " wireState: " + mBatteryStatus.wireStateStr()
                + " chargeSpeed: " + mBatteryStatus.chargeSpeedStr()
                + " mWiredChargeType: " + mWiredChargeType
                + " mWirelessChargeType: " + mWirelessChargeType
                + " chargeDeviceType: " + mBatteryStatus.chargeDeviceType);
        BatteryStatus clampedStatus = new BatteryStatus(mBatteryStatus.status, mBatteryStatus.plugged,
                formatBatteryLevel(mBatteryStatus.level), mBatteryStatus.wireState, mBatteryStatus.chargeSpeed, mBatteryStatus.chargeDeviceType);
        fireBatteryLevelChanged(clampedStatus);
    }

    public boolean isUsbCharging() {
        return mBatteryStatus != null && mBatteryStatus.isUsbPluggedIn();
    }

    /**
     * A level change counts only when neither the animation nor the hold flag is active, and in
     * that case the level is stored here as a side effect. Example: 50 to 51 during the animation,
     * with the same plugged and status values, returns false and leaves 50 stored.
     */
    private boolean isBatteryStatusChanged(int level, int plugged, int status) {
        if (level != mBatteryStatus.level
                && !mIsChargeLevelAnimationRunning && !mNotUpdateLevelWhenBatteryChange) {
            mBatteryStatus.level = level;
            return true;
        }

        if (plugged != mBatteryStatus.plugged) {
            return true;
        }

        if (status != mBatteryStatus.status) {
            return true;
        }
        return false;
    }

    private void getChargingStatusFromPowerCenter() {
        // The provider call runs on the thread pool, and onPostExecute applies the result on the
        // main thread, where mBatteryStatus is otherwise changed.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean quickCharge = false;
                try {
                    // Any exception, including a missing result bundle, leaves quickCharge false.
                    quickCharge = mContext.getContentResolver().call(Uri.parse(PROVIDER_POWER_CENTER),
                            METHOD_GET_POWER_SUPPLY_INFO, null, null).getBoolean(KEY_QUICK_CHARGE);
                } catch (Exception e) {}
                return quickCharge;
            }

            @Override
            protected void onPostExecute(Boolean quickCharge) {
                // The first positive answer cancels the remaining scheduled polls. A false answer
                // leaves them in place, so polling continues up to the 120 s attempt.
                if (quickCharge) {
                    mHandler.removeCallbacks(mUpdateChargingFromPowerCenterRunnable);
                    // Only upgrades the speed. It passes QUICK (1) as the device type, which
                    // getChargeSpeed maps to QUICK when wireState is WIRED and to NORMAL when it
                    // is WIRELESS.
                    if (!isSuperQuickCharging() && !isQuickCharging()) {
                        mBatteryStatus.chargeSpeed = QUICK;
                        onChargeDeviceTypeChanged(QUICK);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onChargeDeviceTypeChanged(int chargeDeviceType) {
        LogUtil.d(BatteryController.class, "onChargeDeviceTypeChanged: " + chargeDeviceType);
        // Negative types, including NONE, are ignored. The speed is recomputed on every valid
        // call, but listeners are notified only when the effective device type differs from the
        // stored one.
        if (mBatteryStatus == null || chargeDeviceType < 0) {
            return;
        }
        mBatteryStatus.chargeSpeed = getChargeSpeed(mBatteryStatus.wireState, chargeDeviceType);

        if (getCurrentChargeDeviceType(mBatteryStatus.wireState, chargeDeviceType) != mBatteryStatus.chargeDeviceType) {
            mBatteryStatus.chargeDeviceType = chargeDeviceType;
            notifyBatteryStatusChanged();
        }
    }

    /**
     * With broadcast support, the chargeDeviceType argument is ignored: the result is the stored
     * wireless or wired type for the given wireState, or NONE when the wire state is NONE. Without
     * it, the argument is returned unchanged.
     */
    private int getCurrentChargeDeviceType(int wireState, int chargeDeviceType) {
        int result = chargeDeviceType;
        if (SUPPORT_BROADCAST_QUICK_CHARGE) {
            if (wireState == WIRELESS) {
                result = mWirelessChargeType;
            } else if (wireState == WIRED) {
                result = mWiredChargeType;
            } else {
                result = NONE;
            }
        }
        return result;
    }

    /**
     * Wired: 4 gives SUPER_SUPER_QUICK, 2 or 3 gives SUPER_QUICK, 1 gives QUICK. Wireless: only
     * isWirelessSuperRapidCharge types give SUPER_QUICK, so type 14 stays NORMAL here. Everything
     * else, including wireState NONE, is NORMAL.
     */
    private int getChargeSpeed(int wireState, int chargeDeviceType) {
        int chargeSpeed = NORMAL;
        if (wireState == WIRELESS) {
            if (isWirelessSuperRapidCharge(chargeDeviceType)) {
                chargeSpeed = SUPER_QUICK;
            }
        } else if (wireState == WIRED) {
            if (isSuperSuperRapidCharge(chargeDeviceType)) {
                chargeSpeed = SUPER_SUPER_QUICK;
            } else if (isSuperRapidCharge(chargeDeviceType)) {
                chargeSpeed = SUPER_QUICK;
            } else if (isRapidCharge(chargeDeviceType)) {
                chargeSpeed = QUICK;
            }
        }
        return chargeSpeed;
    }

    public boolean isQuickCharging() {
        return mBatteryStatus != null && mBatteryStatus.chargeSpeed == QUICK;
    }

    public boolean isSuperQuickCharging() {
        return mBatteryStatus != null && mBatteryStatus.chargeSpeed == SUPER_QUICK;
    }

    public static boolean isCharging() {
        return mCharging;
    }

    /**
     * Iterates under the same lock that addCallback and removeCallback use. A callback that adds
     * or removes callbacks on another thread waits until the loop ends.
     */
    private void fireBatteryLevelChanged(BatteryStatus batteryStatus) {
        synchronized (mChangeCallbacks) {
            final int N = mChangeCallbacks.size();
            for (int i = 0; i < N; i++) {
                mChangeCallbacks.get(i).onBatteryLevelChanged(batteryStatus);
            }
        }
    }

    /**
     * Replays the current live status to the new callback right away, outside the lock, but only
     * after the first battery broadcast. That replay passes mBatteryStatus itself, with an
     * unclamped level.
     */
    public void addCallback(BatteryStateChangeCallback cb) {
        synchronized (mChangeCallbacks) {
            mChangeCallbacks.add(cb);
        }
        if (!mHasReceivedBattery) return;
        cb.onBatteryLevelChanged(mBatteryStatus);
    }

    public void removeCallback(BatteryStateChangeCallback cb) {
        synchronized (mChangeCallbacks) {
            mChangeCallbacks.remove(cb);
        }
    }

    /**
     * Delivers a one-off status without registering cb. Before the first broadcast, it reads the
     * sticky battery intent via a null receiver and builds a status with NORMAL speed and NONE
     * device type; afterwards, it passes the live mBatteryStatus.
     */
    public void notifyBatteryStatus(Context context, BatteryStateChangeCallback cb) {
        if (cb != null) {
            if (!mHasReceivedBattery) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                Intent batteryIntent = context.registerReceiver(null, filter);
                if (batteryIntent != null) {
                    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS,
                            BatteryManager.BATTERY_STATUS_UNKNOWN);
                    cb.onBatteryLevelChanged(new BatteryStatus(status, plugged, formatBatteryLevel(level),
                            checkWireState(plugged, status), NORMAL, NONE));
                }
            } else {
                cb.onBatteryLevelChanged(mBatteryStatus);
            }
        }
    }

    /**
     * Overrides the level directly, bypassing the animation hold, and notifies immediately; the
     * next real change can replace it through isBatteryStatusChanged or mNotUpdateLevelRunnable.
     */
    public void updateBattery(int level) {
        if (mBatteryStatus != null) {
            mBatteryStatus.level = level;
            notifyBatteryStatusChanged();
        }
    }

    /**
     * Starting the animation cancels a pending reconcile. Stopping it turns on the hold flag and
     * schedules mNotUpdateLevelRunnable for 3 seconds later, so the level shown at the animation's
     * end stays briefly.
     */
    public void setIsChargeLevelAnimationRunning(boolean isRunning) {
        if (!mIsChargeLevelAnimationRunning && isRunning) {
            mHandler.removeCallbacks(mNotUpdateLevelRunnable);
        }
        if (mIsChargeLevelAnimationRunning && !isRunning) {
            mNotUpdateLevelWhenBatteryChange = true;
            mHandler.removeCallbacks(mNotUpdateLevelRunnable);
            mHandler.postDelayed(mNotUpdateLevelRunnable, 3000);
        }
        mIsChargeLevelAnimationRunning = isRunning;
    }

    /**
     * Same mapping as getChargeSpeed except on wireless, where type 14 also yields SUPER_QUICK
     * instead of NORMAL.
     */
    public int getSwitchChargeSpeed(int wireState, int chargeDeviceType) {
        int chargeSpeed = NORMAL;

        if (wireState == WIRELESS) {
            if (isWirelessSuperRapidCharge(chargeDeviceType)
                    || isWirelessSuperSuperRapidCharge(chargeDeviceType)) {
                chargeSpeed = SUPER_QUICK;
            }
        } else if (wireState == WIRED) {
            if (isSuperSuperRapidCharge(chargeDeviceType)) {
                chargeSpeed = SUPER_SUPER_QUICK;
            } else if (isSuperRapidCharge(chargeDeviceType)) {
                chargeSpeed = SUPER_QUICK;
            } else if (isRapidCharge(chargeDeviceType)) {
                chargeSpeed = QUICK;
            }
        }
        return chargeSpeed;
    }

    /**
     * A plug source counts only with status charging, full or not charging. Example: USB with
     * charging gives WIRED, while wireless with discharging gives NONE.
     */
    private int checkWireState(int plugged, int status) {
        boolean wireless = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        boolean wired = plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        if (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            if (wireless) {
                return WIRELESS;
            } else if (wired) {
                return WIRED;
            }
        }
        return NONE;
    }

    /**
     * Clamps to 0–100. Example: -5 gives 0, 120 gives 100, 57 stays 57.
     */
    private int formatBatteryLevel(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 100) {
            level = 100;
        }
        return level;
    }

    public static boolean isWirelessSuperRapidCharge(int chargeDeviceType) {
        // 这里除了UFQ之外的都统一认为是极速无线充电
        return chargeDeviceType >= 9 && chargeDeviceType != 14;
    }

    public static boolean isWirelessSuperSuperRapidCharge(int chargeDeviceType) {
        return  chargeDeviceType == 14;
    }

    public boolean isRapidCharge(int chargeDeviceType) {
        return chargeDeviceType == 1;
    }

    public boolean isSuperRapidCharge(int chargeDeviceType) {
        return chargeDeviceType == 2
                || chargeDeviceType == 3;
    }

    public boolean isSuperSuperRapidCharge(int chargeDeviceType) {
        return chargeDeviceType == 4;
    }

    /**
     * Type 3 also satisfies isSuperRapidCharge, so such a device reports SUPER_QUICK as well.
     */
    public boolean isSupportFloatLevel(int chargeDeviceType) {
        return chargeDeviceType == 3;
    }

    public boolean isWirelessCarMode(int chargeDeviceType) {
        return chargeDeviceType == 11;
    }
}

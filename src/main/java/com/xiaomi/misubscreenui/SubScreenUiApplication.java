/*
 * Runs process-wide setup only when the device name is "star". In that case it stores the
 * application and base contexts in static fields, creates the battery controller, initialises
 * MMKV, DeviceManager and LightMessageManager, and then seeds system settings. On any other device
 * the static fields stay null, and getContext and getBatteryController return null.
 */
package com.xiaomi.misubscreenui;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tencent.mmkv.MMKV;
import com.xiaomi.misubscreenui.light.LightMessageManager;
import com.xiaomi.misubscreenui.light.aod.battery.BatteryController;
import com.xiaomi.misubscreenui.manager.DeviceManager;
import com.xiaomi.misubscreenui.manager.SettingsManager;
import com.xiaomi.misubscreenui.utils.LogUtil;
import com.xiaomi.misubscreenui.utils.SharedPreferenceUtils;
import com.xiaomi.misubscreenui.widget.SubscreenListPreference;

import miui.os.Build;

public class SubScreenUiApplication extends Application {

    /**
     * Set only inside the device check in onCreate.
     */
    public static Context mApplicationContext;
    /**
     * Holds the base context, and initSettingData reads shared preferences through it. It must
     * therefore be assigned before initSettingData runs.
     */
    public static Context sInstance;
    private static BatteryController sBatteryController;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.se(SubScreenUiApplication.class, Build.DEVICE);
        if ("star".equals(Build.DEVICE)){
            LogUtil.se(SubScreenUiApplication.class, "onCreate");
            setContext(this);
            registerReceiver();
            sBatteryController = BatteryController.getInstance(this);
            sInstance = getBaseContext();
            MMKV.initialize(this);
            DeviceManager.sInstance(this);
            LightMessageManager.getInstance(this);
            initSettingData();
        }
    }

    private void initSettingData() {
        // On each start, the display time saved in preferences is copied into the system setting,
        // with TIMEOUT_VALUE used when none is saved.
        int subscreen_display_time = SharedPreferenceUtils.getIntParams(sInstance, "subscreen_display_time", SubscreenListPreference.TIMEOUT_VALUE);
        Settings.System.putInt(getContentResolver(), "subscreen_display_time", subscreen_display_time);
        //默认开启副屏
        try {
            // getInt without a default throws when the key is absent, which is how a first run is
            // detected. Then the switch is turned on, gesture wakeup is set to true and
            // notification content to false.
            Settings.System.getInt(getContentResolver(), "subscreen_switch");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            SettingsManager.getInstance(this).setSubScreenSwitchState(true);
            MiuiSettings.System.putBoolean(getContentResolver(), "subscreen_gesture_wakeup", true);
            MiuiSettings.System.putBoolean(getContentResolver(), "subscreen_switch_show_notification_content", false);
        }
        // If the switch was set by the user, the on state is written. Otherwise the current switch
        // state is written back through the same by-user setter. The double-click block below
        // follows the same pattern.
        if (SettingsManager.getInstance(this).isSetSwitchByUser()){
            SettingsManager.getInstance(this).setSubScreenSwitchStateByUser(true);
        }else {
            boolean subScreenSwitchOn = SettingsManager.getInstance(this).isSubScreenSwitchOn();
            SettingsManager.getInstance(this).setSubScreenSwitchStateByUser(subScreenSwitchOn);
        }
        if (SettingsManager.getInstance(this).isSetDoubleClickByUser()){
            SettingsManager.getInstance(this).setDoubleClickStateByUser(true);
        }else {
            boolean doubleClickOn = SettingsManager.getInstance(this).isDoubleClickOn();
            SettingsManager.getInstance(this).setDoubleClickStateByUser(doubleClickOn);
        }
    }

    public static Context getContext() {
        return mApplicationContext;
    }
    private void setContext(Context context) {
        SubScreenUiApplication.mApplicationContext = context;
    }
    public static BatteryController getBatteryController() {
        return sBatteryController;
    }
    private void registerReceiver() {
        //电话状态广播
        IntentFilter phone_state = new IntentFilter();
        phone_state.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }
}

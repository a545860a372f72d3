/*
 * Wraps system and secure settings for the secondary screen. Getters read integers with a default
 * of 0 and treat only 1 as on. Setters write booleans, and the "ByUser" setters also record that
 * the user chose the value. A single instance registers one ContentObserver for five settings on a
 * background thread. On a change the observer reads the fresh value and passes it to each
 * SettingsListener registered for that key in listenersByKey. A change to the game-booster secure
 * setting instead saves and clears, or restores, the switch and double-click states.
 */
package com.xiaomi.misubscreenui.manager;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MiuiSettings;
import android.provider.Settings;

import com.xiaomi.misubscreenui.light.aod.BackgroundThread;
import com.xiaomi.misubscreenui.utils.CurrentUserTracker;
import com.xiaomi.misubscreenui.utils.LogUtil;
import com.xiaomi.misubscreenui.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsManager extends CurrentUserTracker {
    /**
     * Volatile so that the double-checked getInstance never sees a partly built object.
     */
    private static volatile SettingsManager mSettingsManager;
    public Context mContext;
    public SettingsObserver mSettingsObserver;
    /**
     * Maps a setting key to its listeners in registration order; registerListener fills it,
     * onChange reads it, and a listener appears at most once per key.
     */
    public Map<String, List<SettingsListener>> listenersByKey;

    public static final String KEY_SUBSCREEN_SWITCH = "subscreen_switch";
    public static final String SUBSCREEN_GESTURE_WAKEUP_MODE = "subscreen_gesture_wakeup";
    public static final String SUBSCREEN_SWITCH_SHOW_NOTIFICATION_CONTENT = "subscreen_switch_show_notification_content";
    public static final String KEY_SET_SWITCH_BY_USER = "key_set_switch_by_user";
    public static final String KEY_SET_GESTURE_WAKEUP_BY_USER = "key_set_gesture_wakeup_by_user";
    public static final String SUB_SCREEN_MIRROR = "sub_screen_mirror";
    public static final String KEY_GAME_BOOSTER = "gb_boosting";
    /**
     * Last seen switch value per user id, updated by onChange each time the switch setting
     * changes.
     */
    private final HashMap<Integer, Boolean> mUserHandleSubSwitchState = new HashMap<>(4);

    private SettingsManager(Context context) {
        super(context);
        mContext = context;
        listenersByKey = new HashMap<>();
        // new Handler() binds to the looper of the thread that first calls getInstance, so
        // onChange runs on that thread; that thread must have a looper or the constructor throws.
        mSettingsObserver = new SettingsObserver(new Handler());
        // Registration is posted rather than run inline, so a setting changed just after
        // construction can be written before the observer is in place.
        BackgroundThread.post(() -> registerContentObserver());
    }

    @Override
    public void onUserSwitched(int newUserId) {
    }

    /**
     * Turns the switch off for the new user, then writes back the value remembered for the current
     * user; if no value was recorded, the current user's setting is left unchanged.
     */
    private void setSettingData(int currentUserId, int newUserId) {
        MiuiSettings.System.putBooleanForUser(mContext.getContentResolver(),
                KEY_SUBSCREEN_SWITCH, false, newUserId);
        Boolean subSwitchOnState = mUserHandleSubSwitchState.get(currentUserId);
        if (subSwitchOnState != null) {
            MiuiSettings.System.putBooleanForUser(mContext.getContentResolver(),
                    KEY_SUBSCREEN_SWITCH, subSwitchOnState, currentUserId);
        }
    }

    /**
     * The first two keys also notify for descendant URIs, the others only for the exact URI.
     */
    private void registerContentObserver() {
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(KEY_SUBSCREEN_SWITCH), true, mSettingsObserver);
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(SUBSCREEN_SWITCH_SHOW_NOTIFICATION_CONTENT),
                true, mSettingsObserver);
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(SUBSCREEN_GESTURE_WAKEUP_MODE), false, mSettingsObserver);
        // The game booster key lives in Settings.Secure, so it is observed, read in isGameMode and
        // matched in onChange through the Secure table.
        mContext.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(KEY_GAME_BOOSTER),
                false, mSettingsObserver);
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor("power_supersave_mode_open"),
                false, mSettingsObserver);
    }


    /**
     * Double-checked locking; only the first Context passed in is stored, and later ones are
     * ignored.
     */
    public static SettingsManager getInstance(Context context) {
        if (mSettingsManager == null) {
            synchronized (SettingsManager.class) {
                if (mSettingsManager == null) {
                    mSettingsManager = new SettingsManager(context);
                }
            }
        }
        return mSettingsManager;
    }


    public boolean isSubScreenSwitchOn() {
        // A missing setting counts as off, and so does any stored value other than 1; a stored 2,
        // for example, returns false.
        return Settings.System.getInt(mContext.getContentResolver(), KEY_SUBSCREEN_SWITCH, 0) == 1;
    }

    public boolean isDoubleClickOn() {
        return Settings.System.getInt(mContext.getContentResolver(),
                SUBSCREEN_GESTURE_WAKEUP_MODE, 0) == 1;
    }

    public void setSubScreenSwitchStateByUser(boolean isChecked) {
        LogUtil.se(SettingsManager.class, "KEY_SET_SWITCH_BY_USER " + isChecked);
        // The user flag is written before the switch itself, so when observers see the switch
        // change the flag is already set.
        MiuiSettings.System.putBoolean(mContext.getContentResolver(), KEY_SET_SWITCH_BY_USER, isChecked);
        setSubScreenSwitchState(isChecked);
    }

    /**
     * Writes the switch without touching the user flag; the game-mode handling below uses this
     * path, so its automatic changes do not count as user choices.
     */
    public void setSubScreenSwitchState(boolean isChecked) {
        LogUtil.se(SettingsManager.class, "KEY_SUBSCREEN_SWITCH " + isChecked);
        MiuiSettings.System.putBoolean(mContext.getContentResolver(), KEY_SUBSCREEN_SWITCH, isChecked);
    }


    public boolean isSetSwitchByUser() {
        return Settings.System.getInt(mContext.getContentResolver(), KEY_SET_SWITCH_BY_USER, 0) == 1;
    }

    public void setDoubleClickStateByUser(boolean isChecked) {
        LogUtil.se(SettingsManager.class, "KEY_SET_GESTURE_WAKEUP_BY_USER " + isChecked);
        MiuiSettings.System.putBoolean(mContext.getContentResolver(), KEY_SET_GESTURE_WAKEUP_BY_USER, isChecked);
        // Records the user flag first, then writes the gesture setting itself.
        setDoubleClickOnState(isChecked);
    }

    public void setDoubleClickOnState(boolean isChecked) {
        LogUtil.se(SettingsManager.class, "SUBSCREEN_GESTURE_WAKEUP_MODE " + isChecked);
        MiuiSettings.System.putBoolean(mContext.getContentResolver(), SUBSCREEN_GESTURE_WAKEUP_MODE, isChecked);
    }


    public boolean isSetDoubleClickByUser() {
        return Settings.System.getInt(mContext.getContentResolver(), KEY_SET_GESTURE_WAKEUP_BY_USER, 0) == 1;
    }

    public void setSubScreenMirror(boolean subScreenMirror) {
        LogUtil.se(SettingsManager.class, "SUB_SCREEN_MIRROR " + subScreenMirror);
        MiuiSettings.System.putBoolean(mContext.getContentResolver(), SUB_SCREEN_MIRROR, subScreenMirror);
    }

    public boolean isSubScreenMirror() {
        return Settings.System.getInt(mContext.getContentResolver(), SUB_SCREEN_MIRROR, 0) == 1;
    }

    public boolean isSubScreenWeatherOn() {
        return getBoolean("subscreen_weather");
    }

    public boolean isSubScreenNotificationOn() {
        return getBoolean("subscreen_notification");
    }

    public boolean isGameMode() {
        return Settings.Secure.getInt(mContext.getContentResolver(), KEY_GAME_BOOSTER, 0) == 1;
    }

    public boolean showNotificationContent() {
        return Settings.System.getInt(mContext.getContentResolver(), SUBSCREEN_SWITCH_SHOW_NOTIFICATION_CONTENT, 0) == 1;
    }

    public boolean isNotificationSourceOn() {
        // Source display counts as on only when notifications are also on; a source value of 1
        // with a notification value of 0 gives false.
        return isSubScreenNotificationOn() && getBoolean("subscreen_notification_source");
    }


    /**
     * Reads any Settings.System key as an int with default 0 and returns true only for 1; the
     * weather, notification and power-save checks all go through it.
     */
    public boolean getBoolean(String key) {
        return Settings.System.getInt(mContext.getContentResolver(), key, 0) == 1;
    }

    /**
     * V is the type passed to onSettingChanged; the observer below always passes a Boolean.
     */
    public interface SettingsListener<V> {
        List<String> getKeys();

        void onSettingChanged(String key, V newValue);
    }


    /**
     * 设置监听者
     */
    public void registerListener(SettingsListener listener) {
        // A null listener, or one whose key list is null or empty, registers nothing.
        if (listener == null) {
            return;
        }
        List<String> keys = listener.getKeys();
        if (keys != null && keys.size() > 0) {
            for (String key : keys) {
                List<SettingsListener> listeners = listenersByKey.get(key);
                if (listeners == null) {
                    listeners = new ArrayList<>();
                    listenersByKey.put(key, listeners);
                }
                // A listener already in a key's list is skipped, so registering the same listener
                // twice does not double its callbacks.
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }


    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        /**
         * Only the registered URIs are handled; anything else leaves key null and returns
         * before dispatch.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String key = null;
            Boolean newValue = null;
            List<String> keys = new ArrayList<>();
            super.onChange(selfChange, uri);
            if (Settings.Secure.getUriFor(KEY_GAME_BOOSTER).equals(uri)) {
                boolean isGameMode = isGameMode();
                LogUtil.se(SettingsObserver.class, "isGameMode " + isGameMode);
                // When game mode turns on while mirroring is off, the current switch and
                // double-click states are saved to shared preferences and both are turned off. Any
                // other case, including leaving game mode or any change while mirroring is on,
                // writes the saved states back.
                if (isGameMode() && !isSubScreenMirror()) {
                    SharedPreferenceUtils.setLastSubSwitchSettingsState(mContext, isSubScreenSwitchOn());
                    SharedPreferenceUtils.setLastDoubleClickState(mContext, isDoubleClickOn());
                    setSubScreenSwitchState(false);
                    setDoubleClickOnState(false);
                } else {
                    // restore the saved states
                    setSubScreenSwitchState(SharedPreferenceUtils.isLastSubSwitchSettingsState(mContext));
                    setDoubleClickOnState(SharedPreferenceUtils.isLastDoubleClickState(mContext));
                }
                // key becomes non-null but newValue stays null, so the check below returns and no
                // listener is called for a game-mode change.
                key = "";
            } else if (uri.equals(Settings.System.getUriFor(KEY_SUBSCREEN_SWITCH))) {
                key = KEY_SUBSCREEN_SWITCH;
                newValue = isSubScreenSwitchOn();
                // Stored under the current user id; setSettingData reads this map to restore a
                // user's switch.
                mUserHandleSubSwitchState.put(getCurrentUserId(), newValue);
            }else if (uri.equals(Settings.System.getUriFor(SUBSCREEN_SWITCH_SHOW_NOTIFICATION_CONTENT))) {
                key = SUBSCREEN_SWITCH_SHOW_NOTIFICATION_CONTENT;
                newValue = showNotificationContent();
            }
            else if (uri.equals(Settings.System.getUriFor(SUBSCREEN_GESTURE_WAKEUP_MODE))) {
                key = SUBSCREEN_GESTURE_WAKEUP_MODE;
                newValue = isDoubleClickOn();
            }
            else if (uri.equals(Settings.System.getUriFor("power_supersave_mode_open"))) {
                key = "power_supersave_mode_open";
                newValue = getBoolean(key);
            }
            LogUtil.d(SettingsManager.class, "settings content onChange, uri = " + uri +
                    ", new value = " + newValue);
            if (key == null || newValue == null) {
                return;
            }
            // Listeners run on the observer's handler thread, in the order they were registered.
            List<SettingsListener> listeners = listenersByKey.get(key);
            if (listeners != null && listeners.size() > 0) {
                for (SettingsListener listener : listeners) {
                    listener.onSettingChanged(key, newValue);
                }
            }


        }
    }
}

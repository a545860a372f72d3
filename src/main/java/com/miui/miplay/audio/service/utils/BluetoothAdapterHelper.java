/*
 * Helpers for Bluetooth adapter and device-class checks, two of which call methods through
 * reflection. Each looked-up Method is cached in a static field after its first successful lookup
 * and reused on later calls. Failures are logged and swallowed, so callers never see an exception:
 * setActiveDevice simply does nothing and doesClassMatch reports false.
 */
package com.miui.miplay.audio.service.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.miui.miplay.audio.utils.Logger;

import java.lang.reflect.Method;

public class BluetoothAdapterHelper {
    private static final String TAG = BluetoothAdapterHelper.class.getSimpleName();
    private static Method setActiveDevice_Method;

    public static void setActiveDevice(BluetoothAdapter bluetoothAdapter, BluetoothDevice device) {
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses; if
            // the lookup throws, the field stays null and the next call tries again.
            if (setActiveDevice_Method == null) {
                Class<?> clz = bluetoothAdapter.getClass();
                setActiveDevice_Method = clz.getDeclaredMethod("setActiveDevice", BluetoothDevice.class, int.class);
                setActiveDevice_Method.setAccessible(true);
            }
            if (setActiveDevice_Method != null) {
                setActiveDevice_Method.invoke(bluetoothAdapter, device, 0);
            }
        } catch (Exception e) {
            Logger.e(TAG, "setActiveDevice", e);
        }
    }

    /**
     * Only the headphones and wearable-headset device classes count; other audio classes, such as
     * hands-free, return false.
     */
    public static boolean isHeadset(BluetoothClass bluetoothClass) {
        int deviceClass = bluetoothClass.getDeviceClass();
        return deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET;
    }

    private static Method doesClassMatch_Method;

    public static boolean doesClassMatch(BluetoothClass bluetoothClass, int type) {
        try {
            if (doesClassMatch_Method == null) {
                Class<?> clz = bluetoothClass.getClass();
                doesClassMatch_Method = clz.getDeclaredMethod("doesClassMatch", int.class);
                doesClassMatch_Method.setAccessible(true);
            }
            if (doesClassMatch_Method != null) {
                return (Boolean) doesClassMatch_Method.invoke(bluetoothClass, type);
            }
        } catch (Exception e) {
            Logger.e(TAG, "isHeadset", e);
        }
        // Also reached when reflection fails, so a lookup error looks the same to the caller as a
        // real non-match.
        return false;
    }
}

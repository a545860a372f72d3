/*
 * Represents a paired Bluetooth device as a local output. The constructor builds its DeviceInfo
 * once, of Bluetooth type. The info's extras carry the Bluetooth class, a headset flag, the id as
 * the MAC and the default local account id. The same id serves as the base device id and as the
 * address. Playback state and position are fixed at zero.
 */
package com.miui.miplay.audio.service.device.impl;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.data.DeviceInfo;
import com.miui.miplay.audio.service.device.LocalDevice;
import com.miui.miplay.audio.service.utils.BluetoothAdapterHelper;
import com.miui.miplay.audio.service.utils.XiaomiAccountHelper;
import com.miui.miplay.audio.utils.Logger;

public class BoundedBluetoothDevice extends LocalDevice {

    private final BluetoothDevice mDevice;

    private final String mAddress;
    private final DeviceInfo mDeviceInfo;

    /**
     * hasHfpProfile alone is enough to mark the device a headset. With no Bluetooth class and
     * hasHfpProfile true, isHeadset is true; with a headset class and false, it is also true.
     */
    public BoundedBluetoothDevice(String id,
                                  String name,
                                  @NonNull BluetoothDevice device,
                                  AudioManager audioManager,
                                  boolean hasHfpProfile) {
        super(id, audioManager);
        this.mAddress = id;
        this.mDevice = device;
        Bundle extra = new Bundle();
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        // Device and major class are read only for the log line below; the extras carry the
        // BluetoothClass object itself. The platform may give no class (0 in the log).
        int deviceClass = bluetoothClass != null ? bluetoothClass.getDeviceClass() : 0;
        int majorClass = bluetoothClass != null ? bluetoothClass.getMajorDeviceClass() : 0;
        // When the platform gives no class, a null parcelable is stored under this key.
        extra.putParcelable("BluetoothClass", bluetoothClass);
        boolean isHeadset = (bluetoothClass != null && BluetoothAdapterHelper.isHeadset(bluetoothClass))
                || hasHfpProfile;
        extra.putBoolean("isHeadset", isHeadset);
        extra.putString("bluetoothMac", id);
        extra.putString("miAccountId", XiaomiAccountHelper.DEFAULT_LOCAL_ACCOUNT_ID);
        Logger.d("BoundedBluetoothDevice", "majorClass:"+
                Integer.toHexString(majorClass)+", deviceClass:"+Integer.toHexString(deviceClass)+
                ", headsetProfile:"+hasHfpProfile+", isHeadset:"+isHeadset);
        // Built once here and returned as the same object by each getDeviceInfo call.
        this.mDeviceInfo = new DeviceInfo(name, null, DeviceInfo.TYPE_BLUETOOTH, extra);
    }



    public String getAddress() {
        return this.mAddress;
    }

    public BluetoothDevice getDevice() {
        return this.mDevice;
    }

    @Override
    @NonNull
    public DeviceInfo getDeviceInfo() {
        return this.mDeviceInfo;
    }

    @Override
    public int getPlaybackState() {
        // No playback is tracked for this device, so the state is always 0, and getPosition
        // likewise always gives 0.
        return 0;
    }

    @Override
    public long getPosition() {
        return 0;
    }
}

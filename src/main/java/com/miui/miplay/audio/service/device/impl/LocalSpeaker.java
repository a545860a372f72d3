/*
 * Represents the phone's built-in speaker as a device with the fixed id "local_speaker". It builds
 * its DeviceInfo once with type local speaker and an extra holding the default local account id.
 * updateName renames it in place.
 */
package com.miui.miplay.audio.service.device.impl;

import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.data.DeviceInfo;
import com.miui.miplay.audio.service.device.LocalDevice;
import com.miui.miplay.audio.service.utils.XiaomiAccountHelper;

/**
 * The phone's own speaker, named after the phone; volume goes through AudioManager.
 */
public class LocalSpeaker extends LocalDevice {
    /**
     * A fixed id makes any two LocalSpeaker objects equal under AbsDevice.equals.
     */
    public static final String DEVICE_ID = "local_speaker";

    private final DeviceInfo mDeviceInfo;

    public LocalSpeaker(String name, AudioManager audioManager) {
        super(DEVICE_ID, audioManager);
        Bundle extra = new Bundle();
        // This key is what DeviceInfo.getMiAccountId reads back.
        extra.putString("miAccountId", XiaomiAccountHelper.DEFAULT_LOCAL_ACCOUNT_ID);
        mDeviceInfo = new DeviceInfo(name, null, DeviceInfo.TYPE_LOCAL_SPEAKER, extra);
    }

    @NonNull
    @Override
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /** Returns true if the name changed. */
    public boolean updateName(String name) {
        // TextUtils.equals treats two nulls as equal; an unchanged name returns false and leaves
        // the DeviceInfo untouched.
        if (TextUtils.equals(mDeviceInfo.getName(), name)) {
            return false;
        }
        mDeviceInfo.setName(name);
        return true;
    }
}

/*
 * Callback contract for changes to a playback device: volume with its maximum, device info,
 * selection status and connection state.
 */
package com.xiaomi.misubscreenui.light.widget.music;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.data.DeviceInfo;

public interface DeviceChangeListener {
    void onVolumeChange(int volume, int maxVolume);

    void onDeviceInfoChange(@NonNull DeviceInfo info);

    void onDeviceSelectStatusChange(int onState);

    void onDeviceConnectionStateChange(int connectionState);
}

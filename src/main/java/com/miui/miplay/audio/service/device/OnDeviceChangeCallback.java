/*
 * Callbacks a device source uses to report to its owner: the result of initialisation, changes to
 * the device list, per-device connection, media, playback, buffer, position and volume updates
 * keyed by device id, and a device's disconnection, loss or being seized.
 */
package com.miui.miplay.audio.service.device;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.data.MediaMetaData;

//设备变化回调接口
public interface OnDeviceChangeCallback {

  void onInitError(int errorCode);

  void onInitSuccess();

  /**
   * 设备列表变化
   */
  void onDeviceListChange();

  void onDeviceConnectionStateChange(@NonNull String deviceId, int connectionState);


  void onMediaMetaChanged(@NonNull String deviceId, @NonNull MediaMetaData mediaMetaData);

  void onPlaybackStateChanged(@NonNull String deviceId, int playbackState);

  void onBufferStateChange(@NonNull String deviceId, int bufferState);

  void onPositionChanged(@NonNull String deviceId, long position);

  void onVolumeChange(@NonNull String deviceId, int volume);

  void onDeviceDisconnectNotify(@NonNull String deviceId, int reason);

  void onDeviceLoss(@NonNull String deviceId);

  /**
   * 设备被抢占
   */
  void onBeSeized(String deviceId);

}

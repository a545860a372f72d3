/*
 * Callback contract for a command connection: two argument-free methods report success or error,
 * and every other method names the MiDevice concerned, usually with an int, long or byte-array
 * value.
 */
package com.xiaomi.miplay.mylibrary.mirror;

import com.xiaomi.miplay.mylibrary.MiDevice;

public interface CmdConnectCallback {
    /**
     * Neither this nor onError carries a device, so an implementer cannot tell from the call alone
     * which peer it concerns.
     */
    void onSuccess();

    void onError();

    void onVolumeAck(MiDevice device, int volume);

    void onVolumeNotify(MiDevice device, int volume);

    void onPhysicalBtVolumeNotify(MiDevice device, int physicalBtVolume);

    void onPlayStateAck(MiDevice device, int state);

    void onPlayStateNotify(MiDevice device, int state);

    void onBeSeized(MiDevice device);

    void onPauseNotify(MiDevice device);

    void onResumeNotify(MiDevice device);

    void onMediaInfoAck(MiDevice device, byte[] playInfo);

    void onMediaInfoNotify(MiDevice device, byte[] playInfo);

    /**
     * Position is the only long value here, unlike the int volume and state values.
     */
    void onPositionAck(MiDevice device, long position);

    void onBtFrequencyACK(MiDevice device, int frequency);

    void onDisconnectNotify(MiDevice device);

    /**
     * The value arrives as raw bytes; any parsing is left to the implementer.
     */
    void onDeviceNetworkChanged(MiDevice device, byte[] value);

    void onDeviceInfoChanged(MiDevice device, byte[] data);

    void onChannelsAck(MiDevice device, int channels);

    void onBufferStateNotify(MiDevice device, int what);

    void onDeviceInfo(MiDevice device, byte[] jsonDeviceInfo);

    void onPrevNotify(MiDevice device);

    void onNextNotify(MiDevice device);

    void onMirrorModeNotify(MiDevice device, int mirrorMode);

    void onMirrorModeAck(MiDevice device, int mirrorMode);
}

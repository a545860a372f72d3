/*
 * Declares the MiPlay service connection: commands keyed by device id, most returning an int
 * result, plus a Callback through which the service reports init results, device discovery and
 * loss, state changes and query answers. RemoteMiPlayDevice treats 0 from play and stop as success
 * and puts back its earlier connection state on any other value.
 */
package com.miui.miplay.audio.service.miplay;

import com.miui.miplay.audio.data.MediaMetaData;
import com.miui.miplay.audio.service.device.impl.RemoteMiPlayDevice;

import java.util.Map;
import java.util.Set;

public interface MiPlayServiceClient {

    /**
     * The ack and change methods deliver their data as untyped Maps, so receivers must know the
     * keys each one carries.
     */
    public interface Callback {
        void onInitSuccess();
        void onInitError();
        void onDeviceUpdate(RemoteMiPlayDevice deviceInfo);
        void onDeviceConnectStateChange(String deviceId, int state);
        void onDeviceFound(RemoteMiPlayDevice device);
        void onDeviceLost(String id);
        void onBufferStateChange(Map args);
        void onDisconnectNotify(Map args);
        void onBeSeized(String id);
        void onPositionAck(Map args);
        void onPlaybackStateAck(Map args);
        void onMediaInfoAck(Map args);
        void onVolumeAck(Map args);
        void onVolumeChange(Map args);
        void onMediaInfoChange(Map args);
        void onPlayStateChange(Map args);
        void onChannelsAck(Map args);
    }

    void release();

    /**
     * RemoteMiPlayDevice.select calls this only after writing the connecting state, and restores
     * the previous state on a non-zero return.
     */
    int play(String deviceId, boolean newCreate, int type);
    int pause(String deviceId);
    int resume(String deviceId);
    int setVolume(String deviceId, int volume);
    void initAsync(Callback callback, String deviceId);
    int startDiscovery();
    int stopDiscovery();
    int stop(String deviceId)  ;
    int seek(String deviceId, long position);
    /**
     * RemoteMiPlayDevice calls these four queries inside a request's call and reads the actual
     * value from Request.getSync, not from this int.
     */
    int getPlayState(String deviceId);
    int getVolume(String deviceId);
    int getMediaInfo(String deviceId);
    int getPosition(String deviceId);
    int setMediaInfo(String deviceId, MediaMetaData mediaMetaData);
    int onTimelineChange();
    int onRefreshDeviceInfo();
    void unInit();
    Set<String> getStereoDevices(String groupId);
}

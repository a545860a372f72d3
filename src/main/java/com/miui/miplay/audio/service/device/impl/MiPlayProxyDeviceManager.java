/*
 * Gives the service layer a simpler interface to the MiPlay client. The constructor creates the
 * client with the shared RequestQueue and starts its init. The inner Callback keeps
 * mAvailableDevice in step with device found, lost and update events, refreshes each device's
 * caches on pushed state, and forwards every event to OnDeviceChangeCallback. The Ack callbacks
 * route answers into the RequestQueue under the matching method name, completing pending Requests.
 * The output list is guarded by this object's monitor; addOutputDevice and removeOutput also call
 * select and cancelSelect on the device.
 */
package com.miui.miplay.audio.service.device.impl;

import android.content.Context;
import android.media.session.PlaybackState;
import android.util.ArraySet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.miplay.audio.DeviceConnectionState;
import com.miui.miplay.audio.ErrorCodes;
import com.miui.miplay.audio.service.device.AbsDevice;
import com.miui.miplay.audio.service.device.DeviceRecord;
import com.miui.miplay.audio.service.device.OnDeviceChangeCallback;
import com.miui.miplay.audio.service.device.async.Request;
import com.miui.miplay.audio.service.device.async.RequestQueue;
import com.miui.miplay.audio.service.miplay.MiPlayServiceClient;
import com.miui.miplay.audio.service.miplay.impl.MiPlayProxyClient;
import com.miui.miplay.audio.service.session.ActiveSessionRecord;
import com.miui.miplay.audio.utils.Logger;
import com.xiaomi.miplay.audioclient.MediaMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MiPlayServiceClient的上层封装层，为服务层提供更方便的使用方法
 */
public class MiPlayProxyDeviceManager {
    private static final String TAG = "MiPlayProxyDeviceManager";


    /**
     * Raw MiPlay playback codes, mapped to PlaybackState values by playbackStateTransform.
     */
    public static final int STATE_IDLED = 0;
    public static final int STATE_OPENED = 1;
    public static final int STATE_PLAYED = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_STOPPED = 4;
    private final OnDeviceChangeCallback mDeviceChangeCallback;

    private final MiPlayServiceClient mMiPlayClient;

    //已请求投送的设备。
    private final List<AbsDevice> mOutputDevice = new ArrayList<>();
    private final Callback mClientCallback;
    /**
     * Holds at most one uid, that of the latest top active session.
     */
    private final ArraySet<Integer> mInputUid = new ArraySet<>();
    /**
     * Keyed by device id; a concurrent map, read and written without the manager's lock.
     */
    private final Map<String, RemoteMiPlayDevice> mAvailableDevice = new ConcurrentHashMap<>();
    /**
     * Shared with the client, which files requests in it; the Ack callbacks answer them.
     */
    private final RequestQueue mRequestQueue = new RequestQueue();

    public MiPlayProxyDeviceManager(@NonNull Context context,
                                    @NonNull OnDeviceChangeCallback deviceChangeCallback) {
        this.mDeviceChangeCallback = deviceChangeCallback;
        this.mClientCallback = new Callback();
        this.mMiPlayClient = new MiPlayProxyClient(context, mRequestQueue);
        Logger.d(TAG, "init miplay client async");
        // The outcome arrives through mClientCallback as onInitSuccess or onInitError.
        this.mMiPlayClient.initAsync(mClientCallback, "");
    }

    public void scanDevice() {
        Logger.d(TAG, "scanDevice");
        this.mMiPlayClient.startDiscovery();
    }

    public void stopScan() {
        Logger.d(TAG, "stop scanDevice");
        this.mMiPlayClient.stopDiscovery();
    }

    /**
     * Pool shutdown does not interrupt tasks still waiting for answers.
     */
    public void release() {
        Logger.d(TAG, "release");
        this.mMiPlayClient.release();
        mRequestQueue.close();
    }

    /**
     * The client is uninitialised before being initialised again with the same callback.
     */
    public void retry() {
        Logger.d(TAG, "retry");
        this.mMiPlayClient.unInit();
        this.mMiPlayClient.initAsync(mClientCallback, "");
    }

    public void onRefreshDeviceInfo() {
        this.mMiPlayClient.onRefreshDeviceInfo();
    }


    /**
     * A live view of the map's values, so it reflects later finds and losses.
     */
    public Collection<? extends AbsDevice> getAvailableDevice() {
        return this.mAvailableDevice.values();
    }


    public Set<String> getGroupDeviceBleMac(String groupId) {
        return this.mMiPlayClient.getStereoDevices(groupId);
    }

    /**
     * A changed uid replaces the set's content instead of adding to it.
     */
    public void onTopActiveSessionChange(@Nullable ActiveSessionRecord record) {
        if (record == null) {
            return;
        }
        Logger.d(TAG, "onTopActiveSessionChange, " + record.getPackageName());
        int uid = record.getAppUid();
        if (this.mInputUid.contains(uid)) {
            return;
        }
        this.mInputUid.clear();
        this.mInputUid.add(uid);
    }


    /**
     * Only a device selected while the list is empty gets play true: the first gets select(true,
     * mediaType), later ones select(false, mediaType). A nonzero select code is returned and the
     * device is not listed. The whole step holds the lock, so two calls cannot both see an empty
     * list.
     */
    public int addOutputDevice(@NonNull DeviceRecord deviceRecord, int mediaType) {
        Logger.d("MiPlayTrace", "addOutputDevice, "+deviceRecord.getDeviceInfo().getName());
        synchronized (this) {
            boolean play = this.mOutputDevice.isEmpty();
            int rc = deviceRecord.getDevice().select(play, mediaType);
            if (rc != 0) {
                return rc;
            }
            this.mOutputDevice.add(deviceRecord.getDevice());
            return 0;
        }
    }


    /**
     * Drops the device from the output list without calling cancelSelect.
     */
    public int removeDeviceRecord(@NonNull DeviceRecord deviceRecord) {
        Logger.d(TAG, "removeDeviceRecord, "+deviceRecord.getDeviceInfo().getName());
        synchronized (this) {
            this.mOutputDevice.remove(deviceRecord.getDevice());
            return 0;
        }
    }

    /**
     * Lists the device without calling select and without a duplicate check, so one device can
     * appear twice.
     */
    public int addDeviceRecord(@NonNull DeviceRecord deviceRecord) {
        Logger.d(TAG, "addDeviceRecord, "+deviceRecord.getDeviceInfo().getName());
        synchronized (this) {
            this.mOutputDevice.add(deviceRecord.getDevice());
            return 0;
        }
    }


    /**
     * cancelSelect runs outside the lock; if it fails, the device stays listed.
     */
    public int removeOutput(@NonNull DeviceRecord deviceRecord) {
        Logger.d("MiPlayTrace", "removeOutput, "+deviceRecord.getDeviceInfo().getName());
        int rc = deviceRecord.getDevice().cancelSelect();
        if (rc != 0) {
            return rc;
        }
        synchronized (this) {
            this.mOutputDevice.remove(deviceRecord.getDevice());
            return 0;
        }
    }

    public synchronized int getOutputDeviceCount() {
        return this.mOutputDevice.size();
    }

    public void onTimelineChange() {
        Logger.d(TAG, "onTimelineChange...");
        this.mMiPlayClient.onTimelineChange();
    }

    /**
     * Returns the backing list itself, so callers see its later changes.
     */
    public synchronized List<AbsDevice> getOutputDevice() {
        return this.mOutputDevice;
    }

    /**
     * cancelSelect results are ignored; the list is cleared and 0 returned in every case.
     */
    public int stopAllTransfer() {
        Logger.d(TAG, "stopAllTransfer");
        synchronized (this) {
            for (AbsDevice absDevice : this.mOutputDevice) {
                absDevice.cancelSelect();
            }
            this.mOutputDevice.clear();
            return 0;
        }
    }

    private final class Callback implements MiPlayServiceClient.Callback {
        @Override
        public void onInitSuccess() {
            Logger.d(TAG, "onInitSuccess");
            mDeviceChangeCallback.onInitSuccess();
        }

        @Override
        public void onInitError() {
            Logger.d(TAG, "onInitError");
            mDeviceChangeCallback.onInitError(ErrorCodes.ERROR_INIT_MI_PLAY_CLIENT_ERROR);
        }

        /**
         * A device id already known is ignored and the first instance kept.
         */
        @Override
        public void onDeviceFound(RemoteMiPlayDevice device) {
            Logger.d(TAG, "onDeviceFount, "+ device.getDeviceId() + ", name:" + device.getDeviceInfo().getName());
            String id = device.getDeviceId();
            if (mAvailableDevice.containsKey(id)) {
                Logger.d(TAG, "duplicate device, " + device.getDeviceId());
                return;
            }
            // A newly found device starts with no connection state.
            device.setDeviceConnectionState(DeviceConnectionState.DEVICE_STATE_NONE);
            boolean hasOutput;
            synchronized (MiPlayProxyDeviceManager.this) {
                hasOutput = mOutputDevice.size() > 0;
            }
            // The select status is decided by whether any output is active. With outputs, the new
            // device gets 2 and each known device at 3 drops to 1; without outputs, it gets 0.
            // Only the size read holds the manager's lock.
            if (hasOutput) {
                device.setDeviceSelectStatus(2);
                for (RemoteMiPlayDevice known : mAvailableDevice.values()) {
                    if (known.getDeviceSelectStatus() == 3) {
                        known.setDeviceSelectStatus(1);
                    }
                }
            } else {
                device.setDeviceSelectStatus(0);
            }
            mAvailableDevice.put(device.getDeviceId(), device);
            mDeviceChangeCallback.onDeviceListChange();
        }



        @Override
        public void onDeviceLost(String id) {
            Logger.d(TAG, "onDeviceLost, mac:" + id);
            RemoteMiPlayDevice miDevice = mAvailableDevice.get(id);
            if (miDevice == null) {
                Logger.d(TAG, "invalid device loss, " + id);
                return;
            }
            mAvailableDevice.remove(id);
            mDeviceChangeCallback.onDeviceLoss(id);
        }

        @Override
        public void onDeviceUpdate(RemoteMiPlayDevice device) {
            String id = device.getDeviceId();
            Logger.d(TAG, "onDeviceUpdate, mac:" + device.getDeviceId());
            RemoteMiPlayDevice miDevice = mAvailableDevice.get(id);
            if (miDevice == null) {
                Logger.d(TAG, "invalid device update, " + id);
                return;
            }
            // The known instance is kept and only its info is replaced; its caches and statuses
            // stay.
            miDevice.updateDeviceInfo(device.getDeviceInfo());
            mDeviceChangeCallback.onDeviceListChange();
        }


        @Override
        public void onDeviceConnectStateChange(String id, int connectionState) {
            Logger.d(TAG, "onDeviceConnectStateChange, mac:" + id + ", state:"+connectionState);
            RemoteMiPlayDevice miDevice = mAvailableDevice.get(id);
            if(miDevice != null) {
                miDevice.setDeviceConnectionState(connectionState);
            }

            // The listener is told even for ids not in mAvailableDevice.
            mDeviceChangeCallback.onDeviceConnectionStateChange(id, connectionState);
        }


        @Override
        public void onDisconnectNotify(Map disconnectedDeviceMap) {
            Logger.d(TAG, "onDisconnectNotify");
            Set<String> keys = disconnectedDeviceMap.keySet();
            for (String key : keys) {
                // A missing reason is passed on as 0.
                Integer reason = (Integer) disconnectedDeviceMap.get(key);
                mDeviceChangeCallback.onDeviceDisconnectNotify(key, reason == null ? 0 : reason);
            }
        }


        @Override
        public void onBeSeized(String deviceId) {
            mDeviceChangeCallback.onBeSeized(deviceId);
        }


        /**
         * Converts the client's MediaMetaData into the app's class of the same name. Null entries
         * are skipped. The cache is updated only for known devices, but the listener gets every
         * non-null entry.
         */
        @Override
        public void onMediaInfoChange(Map metaData) {
            Logger.d(TAG, "onMediaInfoChange");
            for (String key: (Set<String>) metaData.keySet()) {
                MediaMetaData item = (MediaMetaData) metaData.get(key);
                if (item == null) {
                    continue;
                }
                com.miui.miplay.audio.data.MediaMetaData mediaMetaData = new com.miui.miplay.audio.data.MediaMetaData(
                        item.getArtist(),
                        item.getAlbum(),
                        item.getTitle(),
                        item.getArt(),
                        item.getDuration()
                );
                RemoteMiPlayDevice remote = mAvailableDevice.get(key);
                if (remote != null) {
                    remote.updateMediaMetaDataCache(mediaMetaData);
                }
                mDeviceChangeCallback.onMediaMetaChanged(key, mediaMetaData);
            }
        }

        @Override
        public void onPlayStateChange(@NonNull Map playStates) {
            Logger.d(TAG, "onPlayStateChange");
            for (Map.Entry<String, Integer> item : (Set<Map.Entry<String, Integer>>) playStates.entrySet()) {
                String deviceId = item.getKey();
                Integer miState = item.getValue();
                int playState;
                // A null code becomes STATE_NONE; otherwise it is mapped, so 2 becomes
                // STATE_PLAYING.
                if(miState == null) {
                    playState = PlaybackState.STATE_NONE;
                } else {
                    playState = playbackStateTransform(miState);
                }
                RemoteMiPlayDevice remote = mAvailableDevice.get(deviceId);
                if (remote != null) {
                    remote.updatePlaybackStateCache(playState);
                }
                mDeviceChangeCallback.onPlaybackStateChanged(deviceId, playState);
            }
        }


        @Override
        public void onBufferStateChange(Map bufferingStates) {
            Logger.d(TAG, "onBufferStateChange");
            for (Map.Entry<String, Integer> item : (Set<Map.Entry<String, Integer>>) bufferingStates.entrySet()) {
                String deviceId = item.getKey();
                RemoteMiPlayDevice miDevice = mAvailableDevice.get(deviceId);
                if (miDevice == null) {
                    continue;
                }
                Integer value = item.getValue();
                if (value != null) {
                    mDeviceChangeCallback.onBufferStateChange(deviceId, value);
                }
            }
        }



        @Override
        public void onVolumeChange(Map volumeMap) {
            Logger.d(TAG, "onVolumeChange");
            for (Map.Entry<String, Integer> item : (Set<Map.Entry<String,Integer>>)volumeMap.entrySet()) {
                String deviceId = item.getKey();
                Integer volume = item.getValue();
                // The cache is updated only for known devices, but every entry is forwarded.
                RemoteMiPlayDevice miDevice = mAvailableDevice.get(deviceId);
                if (miDevice != null) {
                    miDevice.updateVolumeCache(volume);
                }
                mDeviceChangeCallback.onVolumeChange(deviceId, volume);
            }
        }

        /**
         * Each Ack tags its map with one method name, so RequestQueue answers only pending
         * requests of that kind.
         */
        @Override
        public void onPositionAck(Map map) {
            mRequestQueue.onResponse(map, Request.REQUEST_METHOD_GET_POSITION);
        }

        @Override
        public void onPlaybackStateAck(Map map) {
            mRequestQueue.onResponse(map, Request.REQUEST_METHOD_GET_PLAYBACK_STATE);
        }

        @Override
        public void onMediaInfoAck(Map map) {
            mRequestQueue.onResponse(map, Request.REQUEST_METHOD_GET_META_INFO);
        }

        @Override
        public void onChannelsAck(Map map) {
            mRequestQueue.onResponse(map, Request.REQUEST_METHOD_GET_CHANNEL);
        }

        @Override
        public void onVolumeAck(Map map) {
            mRequestQueue.onResponse(map, Request.REQUEST_METHOD_GET_VOLUME);
        }
    }

    /**
     * Codes below 0 give STATE_ERROR and 0 to 4 map one to one; any other code gives STATE_NONE.
     * So -1 becomes STATE_ERROR and 7 becomes STATE_NONE.
     */
    public static int playbackStateTransform(int miState) {
        if (miState < 0) {
            return PlaybackState.STATE_ERROR;
        }
        switch (miState) {
            case STATE_IDLED:
                return PlaybackState.STATE_NONE;
            case STATE_OPENED:
                return PlaybackState.STATE_CONNECTING;
            case STATE_PLAYED:
                return PlaybackState.STATE_PLAYING;
            case STATE_PAUSED:
                return PlaybackState.STATE_PAUSED;
            case STATE_STOPPED:
                return PlaybackState.STATE_STOPPED;
            default:
                return PlaybackState.STATE_NONE;
        }
    }
}

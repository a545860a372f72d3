/*
 * Wraps one remote MiPlay device: control calls (play, pause, seek, select, stop, volume,
 * metadata) go to the MiPlay service client under this device's id, and queries answer from three
 * caches or, on a miss, from a request queued on the RequestQueue and waited for synchronously.
 * Play, pause and seek only act when the inherited connection state is connected. Select and
 * cancelSelect write a transitional connection state before the client call and restore the
 * earlier one on any non-zero return. The update*Cache methods let outside code refresh the
 * caches, which getters then serve without any request.
 */
package com.miui.miplay.audio.service.device.impl;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.DeviceConnectionState;
import com.miui.miplay.audio.ErrorCodes;
import com.miui.miplay.audio.data.DeviceInfo;
import com.miui.miplay.audio.data.MediaMetaData;
import com.miui.miplay.audio.service.device.AbsDevice;
import com.miui.miplay.audio.service.device.CacheResult;
import com.miui.miplay.audio.service.device.async.Request;
import com.miui.miplay.audio.service.device.async.RequestQueue;
import com.miui.miplay.audio.service.miplay.MiPlayServiceClient;
import com.miui.miplay.audio.utils.Logger;

/**
 * MiPlayDevice, mi play remote device
 */
public class RemoteMiPlayDevice extends AbsDevice {
    private static final String TAG = "MiPlay";
    public static final String EXTRA_KEY_GROUP_ID = "groupId";

    /**
     * Final reference: updateDeviceInfo edits this object in place instead of replacing it, so
     * anyone holding the result of getDeviceInfo sees the new name and extras.
     */
    @NonNull private final DeviceInfo mDeviceInfo;
    /**
     * Each cache is filled either by a successful synchronous fetch in its getter or by the
     * matching update*Cache method.
     */
    @NonNull private final CacheResult<MediaMetaData> mMetaDataCache = new CacheResult<>();
    @NonNull private final CacheResult<Integer> mVolumeCache = new CacheResult<>();
    @NonNull private final CacheResult<Integer> mPlaybackStateCache = new CacheResult<>();

    private final MiPlayServiceClient mMiPlayClient;
    private final RequestQueue mRequestQueue;
    /**
     * Passed to every getSync call here, each paired with a fallback value (-1, -1L or null) that
     * the getters treat as no answer and do not cache.
     */
    private final static long SYNC_METHOD_TIME_OUT = 500;

    public RemoteMiPlayDevice(@NonNull String id, @NonNull DeviceInfo deviceInfo,
           MiPlayServiceClient client, RequestQueue requestQueue) {
        super(id);
        mMiPlayClient = client;
        mDeviceInfo = deviceInfo;
        mRequestQueue = requestQueue;
    }

    @Override
    public @NonNull DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * 更新设备元数据，仅用于设备属性变更（如当前是否选中等）的更新，不能用于播放状态的更新
     *
     * @param deviceInfo 待更新的设备元数据
     */
    public void updateDeviceInfo(@NonNull DeviceInfo deviceInfo) {
        // Only the name and the extras are taken from the incoming info; every other field of it
        // is ignored.
        mDeviceInfo.setName(deviceInfo.getName());
        Bundle extra = mDeviceInfo.getExtra();
        // The merge overwrites keys present in the new extras and keeps keys it lacks; if this
        // device has no extras bundle, the incoming extras are dropped.
        if (extra != null) {
            extra.putAll(deviceInfo.getExtra());
        }
    }

    /**
     * 开始播放
     *
     */
    @Override
    public void play() {
        // A command in any other state is dropped with only a log line and no error, since the
        // method returns nothing.
        if (getDeviceConnectionState() != DeviceConnectionState.DEVICE_STATE_CONNECTED) {
            Logger.d(TAG, "doesn't in connected state, skip play, " + getDeviceId());
            return;
        }

        Logger.d(TAG, "call play");
        mMiPlayClient.resume(mDeviceId);
    }

    /**
     * 暂停播放
     *
     */
    @Override
    public void pause() {
        if (getDeviceConnectionState() != DeviceConnectionState.DEVICE_STATE_CONNECTED) {
            Logger.d(TAG, "doesn't in connected state, skip pause, " + getDeviceId());
            return;
        }

        Logger.d(TAG, "call pause");
        mMiPlayClient.pause(mDeviceId);
    }


    /**
     * seek to target position in current play media
     *
     * @param position position to seek
     */
    @Override
    public void seekTo(long position) {
        if (getDeviceConnectionState() != DeviceConnectionState.DEVICE_STATE_CONNECTED) {
            Logger.d(TAG, "doesn't in connected state, skip seek, " + getDeviceId());
            return;
        }

        mMiPlayClient.seek(mDeviceId, position);
    }

    /**
     * select miplay device
     * @return 选中结果，成功返回0 其他是错误码
     */
    @Override
    public int select(boolean newCreate, int mediaType) {
        // connecting (3), connected (1), disconnecting (4) and negative states not allow select
        int state = getDeviceConnectionState();
        if ((state == DeviceConnectionState.DEVICE_STATE_CONNECTING)
                || (state == DeviceConnectionState.DEVICE_STATE_CONNECTED)
                || (state == DeviceConnectionState.DEVICE_STATE_DISCONNECTING)
                || (state < 0)) {
            Logger.d("MiPlayTrace", "can't select in state:" + state + ", id:" + mDeviceId);
            return ErrorCodes.ERROR_SELECT_DEVICE_OUTPUT_UNEXPECTED;
        }

        // do select. Connecting (3) is written first, as the answer can come before play returns,
        // and put back if the client refuses. A repeated select returns -100 until it changes.
        setDeviceConnectionState(DeviceConnectionState.DEVICE_STATE_CONNECTING);
        // newCreate and mediaType are passed straight through; 0 means success, and any other
        // value is both returned and the trigger for restoring the earlier state.
        int ret = mMiPlayClient.play(mDeviceId, newCreate, mediaType);
        if (ret != 0) {
            setDeviceConnectionState(state);
        }
        Logger.d("MiPlayTrace", "select device, newCreate:" + newCreate + ", ret:" + ret);
        return ret;
    }

    /**
     * 取消选中设备
     * @return 选中结果，成功返回0 其他是错误码
     */
    @Override
    public int cancelSelect() {
        // only connected (1) or connecting (3) devices can be stopped
        int state = getDeviceConnectionState();
        if ((state != DeviceConnectionState.DEVICE_STATE_CONNECTED)
                && (state != DeviceConnectionState.DEVICE_STATE_CONNECTING)) {
            Logger.d("MiPlayTrace", "can't stop in state:" + state);
            return ErrorCodes.ERROR_CANCEL_DEVICE_OUTPUT_UNEXPECTED;
        }

        // do cancel select. Disconnecting (4), which blocks both another cancelSelect and select,
        // is written first, and put back if the client refuses.
        setDeviceConnectionState(DeviceConnectionState.DEVICE_STATE_DISCONNECTING);
        int ret = mMiPlayClient.stop(mDeviceId);
        Logger.d("MiPlayTrace", "cancel device, ret:" + ret);
        if (ret != 0) {
            setDeviceConnectionState(state);
        }
        return ret;
    }

    /**
     * get playback state: playing, paused, buffering
     *
     * @return play state
     */
    @Override
    public int getPlaybackState() {
        // A cache hit returns without queuing any request.
        Integer cache = mPlaybackStateCache.get();
        if (cache != null) {
            Logger.d(TAG, "getPlaybackState, cache hit, state:" + cache + ", id:" + mDeviceId);
            return cache;
        }

        // methodName labels the request, and call issues the query to the client; the state
        // returned to the caller comes from getSync below.
        Request request = mRequestQueue.newRequest(mDeviceId, new RequestQueue.Action() {
            @Override
            public String methodName() {
                return Request.REQUEST_METHOD_GET_PLAYBACK_STATE;
            }

            @Override
            public int call() {
                return mMiPlayClient.getPlayState(mDeviceId);
            }
        });
        try {
            // Example: with no answer, getSync yields -1, which is still transformed and returned
            // but not cached, so the next call queries again.
            int state = (Integer) request.getSync(SYNC_METHOD_TIME_OUT, -1);
            int audioState = MiPlayProxyDeviceManager.playbackStateTransform(state);
            if (state != -1) {
                Logger.d(TAG, "sync setPlaybackState, cache miss, state:" + audioState + ", id:" + mDeviceId);
                mPlaybackStateCache.set(audioState);
            }
            return audioState;
        } finally {
            // Closing in finally releases the request whether the wait ends with an answer, the
            // fallback, or an exception from the cast.
            request.close();
        }
    }

    /**
     * get current play meta, eg，\title\author\album
     *
     * @return meta
     */
    @Override
    public MediaMetaData getMediaMetaData() {
        MediaMetaData cache = mMetaDataCache.get();
        if (cache != null) {
            Logger.d(TAG, "getMediaMetaData, cache hit, meta:" + cache + ", id:" + mDeviceId);
            return cache;
        }

        Request request = mRequestQueue.newRequest(mDeviceId, new RequestQueue.Action() {
            @Override
            public String methodName() {
                return Request.REQUEST_METHOD_GET_META_INFO;
            }

            @Override
            public int call() {
                return mMiPlayClient.getMediaInfo(mDeviceId);
            }
        });
        try {
            // The reply is the client library's metadata type, an object that call's int return
            // cannot carry, so it arrives through the request and is copied field by field into
            // the service's own type.
            com.xiaomi.miplay.audioclient.MediaMetaData reply =
                    (com.xiaomi.miplay.audioclient.MediaMetaData) request.getSync(SYNC_METHOD_TIME_OUT, null);
            if (reply == null) {
                // With no reply an empty object is returned and nothing is cached, so the next
                // call tries again instead of serving empty data.
                return new MediaMetaData();
            }

            MediaMetaData mediaMetaData = new MediaMetaData(
                    reply.getArtist(), reply.getAlbum(), reply.getTitle(),
                    reply.getArt(), reply.getDuration()
            );
            Logger.d(TAG, "sync setMediaMetaData, cache miss, meta:" + mediaMetaData.toString() + ", id:" + mDeviceId);
            mMetaDataCache.set(mediaMetaData);
            return mediaMetaData;
        } finally {
            request.close();
        }
    }


    /**
     * get current play volume
     *
     * @return volume
     */
    @Override
    public int getVolume() {
        Integer cache = mVolumeCache.get();
        if (cache != null) {
            Logger.d(TAG, "getVolume, cache hit, volume:" + cache + ", id:" + mDeviceId);
            return cache;
        }

        Request request = mRequestQueue.newRequest(mDeviceId, new RequestQueue.Action() {
            @Override
            public String methodName() {
                return Request.REQUEST_METHOD_GET_VOLUME;
            }

            @Override
            public int call() {
                return mMiPlayClient.getVolume(mDeviceId);
            }
        });
        try {
            int volume = (Integer) request.getSync(SYNC_METHOD_TIME_OUT, -1);
            // Zero is a valid volume and is cached; only the -1 fallback is skipped, though it is
            // still returned to the caller.
            if (volume >= 0) {
                Logger.d(TAG, "sync setVolume, cache miss, volume:" + volume + ", id:" + mDeviceId);
                mVolumeCache.set(volume);
            }
            return volume;
        } finally {
            request.close();
        }
    }

    /**
     * get current play volume min
     *
     * @return volume
     */
    @Override
    public int getVolumeMin() {
        return 0;
    }

    /**
     * get current play volume max
     *
     * @return volume
     */
    @Override
    public int getVolumeMax() {
        return 0;
    }

    /**
     * 播放下一条
     *
     */
    @Override
    public void next() {
    }

    /**
     * 播放上一条
     *
     */
    @Override
    public void previous() {
    }

    @Override
    public void setStreamVolume(int index, int flags) {
        // Flags are not passed on, and the volume cache is left as it was, so getVolume keeps
        // returning the cached value until updateVolumeCache replaces it.
        mMiPlayClient.setVolume(mDeviceId, index);
    }

    /**
     * set media meta data, eg: title\artist\album
     *
     * @param metaData streamMeta
     */
    @Override
    public void setMediaMetaData(MediaMetaData metaData) {
        // The client's return code is only logged; unlike play, no connection-state check is made
        // first.
        int ret = mMiPlayClient.setMediaInfo(mDeviceId, metaData);
        Logger.d(TAG, "setMediaMetaData, " + metaData.toString() + ", ret: " + ret);
    }


    /**
     * get position for current play media
     *
     * @return position
     */
    @Override
    public long getPosition() {
        // Position is never cached: every call queues a fresh request and waits for it.
        Request request = mRequestQueue.newRequest(mDeviceId, new RequestQueue.Action() {
            @Override
            public String methodName() {
                return Request.REQUEST_METHOD_GET_POSITION;
            }

            @Override
            public int call() {
                int ret = mMiPlayClient.getPosition(mDeviceId);
                Logger.d(TAG, "getPosition, ret:" + ret);
                return ret;
            }
        });
        try {
            // The fallback is a Long (-1L) so the cast to Long also works when no answer arrives.
            return (Long) request.getSync(SYNC_METHOD_TIME_OUT, -1L);
        } finally {
            request.close();
        }
    }

    /**
     * 更新播放状态缓存
     * @param state 播放状态
     */
    public void updatePlaybackStateCache(int state) {
        Logger.d(TAG, "updatePlaybackStateCache, id:" + mDeviceId + ", state: " + state);
        // Stored as given with no playbackStateTransform step, so it matches what getPlaybackState
        // caches only if the caller passes an already transformed state.
        mPlaybackStateCache.set(state);
    }

    /**
     * 更新元数据缓存
     * @param mediaMetaData 元数据
     */
    public void updateMediaMetaDataCache(MediaMetaData mediaMetaData) {
        Logger.d(TAG, "updateMediaMetaDataCache, id:" + mDeviceId + ", meta: " + mediaMetaData.toString());
        // Replaces the cached metadata; later getMediaMetaData calls return it without a request.
        mMetaDataCache.set(mediaMetaData);
    }

    /**
     * 更新音量缓存
     * @param volume 音量
     */
    public void updateVolumeCache(int volume) {
        Logger.d("MiPlayTrace", "updateVolumeCache, id:" + mDeviceId + ", volume: " + volume);
        // Replaces the cached volume, including any value cached by getVolume, and later calls
        // return it without a request.
        mVolumeCache.set(volume);
    }
}

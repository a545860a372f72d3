/*
 * Wraps one Android MediaController: it listens to the controller's callbacks on the main looper,
 * forwards playback-state and metadata changes first to the session manager and then to remote
 * listeners, and exposes a binder stub through its token so remote clients can control playback
 * and read state. Remote calls arrive on the stub, which reaches back into this record through a
 * weak reference. Listeners live in a copy-on-write list, so dispatch loops iterate a snapshot
 * while register and unregister calls change it. The controller callback is registered in the
 * constructor and stays until release is called. Records compare equal by session token.
 */
package com.miui.miplay.audio.service.session;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.miplay.audio.ActiveAudioSessionToken;
import com.miui.miplay.audio.IMediaChangeListener;
import com.miui.miplay.audio.IMediaController;
import com.miui.miplay.audio.data.AppMetaData;
import com.miui.miplay.audio.data.MediaMetaData;
import com.miui.miplay.audio.service.MediaChangeListenerWrapper;
import com.miui.miplay.audio.utils.Logger;
import com.miui.miplay.audio.utils.SafeBinderCall;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 1. 每一个ActiveSessionRecord都会被添加到{@link ActiveAudioSessionManager}中
 * 2. 持有对应的MediaController实例，监听其回调事件。
 */
public class ActiveSessionRecord {
    private static final String TAG = "ActiveSessionRecord";

    /**
     * 通过MediaController发送播放控制指令。
     */
    private final TransportController mTransportController;
    /**
     * Used only by equals and hashCode, so two records built for the same session compare equal.
     */
    @NonNull
    private final MediaSession.Token mSessionToken;
    @NonNull
    private final MediaController mMediaController;
    @NonNull
    private final MediaControllerCallback mControllerCallback;
    /**
     * 对外提供的会话令牌，携带{@link MediaControllerStub}
     */
    @NonNull
    private final ActiveAudioSessionToken mToken;

    @NonNull
    private final ActiveAudioSessionManager mActiveAudioSessionManager;

    @NonNull
    private final AppMetaData mAppMetaData;

    /**
     * Every outgoing listener call goes through this, labelled with TAG and the callback name.
     */
    private final SafeBinderCall mSafeBinderCall = new SafeBinderCall();

    /**
     * Copy-on-write so the dispatch loops can iterate while binder calls add or remove wrappers,
     * without a ConcurrentModificationException.
     */
    @NonNull
    private final List<MediaChangeListenerWrapper> mIMediaChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * The callback is registered before the token exists, so a change delivered early still
     * reaches the manager, but no remote listener can be registered yet.
     */
    public ActiveSessionRecord(@NonNull ActiveAudioSessionManager sessionManager,
            @NonNull MediaController controller,
            @NonNull AppMetaData appMetaData) {
        mActiveAudioSessionManager = sessionManager;
        mMediaController = controller;
        mSessionToken = controller.getSessionToken();
        mTransportController = new TransportController(controller);
        mControllerCallback = new MediaControllerCallback();
        // A main-looper Handler means every controller callback, and so every dispatch below, runs
        // on the main thread whatever thread built this record.
        mMediaController.registerCallback(mControllerCallback, new Handler(Looper.getMainLooper()));
        mAppMetaData = appMetaData;
        MediaControllerStub stub = new MediaControllerStub(this);
        mToken = new ActiveAudioSessionToken(mAppMetaData, stub);
    }

    /**
     * Stops controller callbacks to this record; until this is called the controller keeps
     * notifying the manager and listeners.
     */
    public void release() {
        mMediaController.unregisterCallback(mControllerCallback);
    }

    @NonNull
    public MediaController getMediaController() {
        return mMediaController;
    }

    @NonNull
    public ActiveAudioSessionToken getToken() {
        return mToken;
    }

    public String getPackageName() {
        return mAppMetaData.getPackageName();
    }

    /**
     * Gives STATE_NONE when the controller has no playback state yet.
     */
    public int getPlaybackState() {
        final PlaybackState playbackState = mMediaController.getPlaybackState();

        if (playbackState == null) {
            return PlaybackState.STATE_NONE;
        }

        return playbackState.getState();
    }

    public int getAppUid() {
        return mAppMetaData.getUid();
    }

    /**
     * Sends pause only while playing, so a pause request in any other state is a no-op.
     */
    public void pause() {
        if (getPlaybackState() == PlaybackState.STATE_PLAYING) {
            mTransportController.pause();
        }
    }

    /**
     * Sends play for every state except PLAYING, including NONE, PAUSED, STOPPED and BUFFERING.
     */
    public void play() {
        if (getPlaybackState() != PlaybackState.STATE_PLAYING) {
            mTransportController.play();
        }
    }

    /**
     * metadata may be null, since onMetadataChanged passes it through unchecked; a separate
     * MediaMetaData is built for each listener.
     */
    private void dispatchMetaChange(MediaMetadata metadata) {
        for (IMediaChangeListener listener : mIMediaChangeListeners) {
            final MediaMetaData mediaMetaData = new MediaMetaData(metadata);
            mSafeBinderCall.safeInvokeBinder(TAG, "onMediaMetaChange", () -> {
                listener.onMediaMetaChange(mediaMetaData);
            });
        }
    }

    private void dispatchPlaybackStateChange(int state) {
        for (IMediaChangeListener listener : mIMediaChangeListeners) {
            mSafeBinderCall.safeInvokeBinder(TAG, "onPlaybackStateChange", () -> {
                listener.onPlaybackStateChange(state);
            });
        }
    }

    /**
     * Does nothing when the controller has no playback state, so listeners get no position then.
     */
    void dispatchPositionChange() {
        final PlaybackState state = mMediaController.getPlaybackState();
        if (state == null) {
            return;
        }
        // The position recorded at the last state update, advanced by the time played since.
        long played = state.getState() == PlaybackState.STATE_PLAYING
                ? (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed()) : 0;
        // Example: position 10000 ms recorded 3000 ms ago while playing gives 13000 at speed 1.0
        // and 16000 at speed 2.0; when paused, played is 0 and 10000 is sent.
        final long position = state.getPosition() + played;

        for (IMediaChangeListener listener : mIMediaChangeListeners) {
            Logger.d("position", "position:" + position);
            mSafeBinderCall.safeInvokeBinder(TAG, "onPositionChange", () -> {
                listener.onPositionChange(position);
            });
        }
    }

    /**
     * No duplicate check: registering the same listener twice stores two wrappers, and it then
     * receives each event twice.
     */
    private void addMediaChangeCallback(MediaChangeListenerWrapper listener) {
        mIMediaChangeListeners.add(listener);
    }

    /**
     * Matches on binder identity rather than on the listener object, removes only the first match,
     * and does nothing for a listener that was never registered.
     */
    private void removeMediaChangeCallback(IMediaChangeListener listener) {
        MediaChangeListenerWrapper target = null;
        for (MediaChangeListenerWrapper wrapper : mIMediaChangeListeners) {
            if (wrapper.asBinder() == listener.asBinder()) {
                target = wrapper;
                break;
            }
        }
        if (target != null) {
            // The wrapper is released before it is dropped from the list.
            target.release();
            mIMediaChangeListeners.remove(target);
        }
    }

    /**
     * Equality rests only on the session token, not on the controller or app data, and hashCode
     * hashes that same token to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ActiveSessionRecord record = (ActiveSessionRecord) o;
        return mSessionToken.equals(record.mSessionToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSessionToken);
    }

    /**
     * 代理了{@link MediaController.TransportControls}与{@link PlaybackState}的事件，使客户端能够通过binder调用。
     */
    private static final class MediaControllerStub extends IMediaController.Stub {
        /**
         * Weak, so the stub held by remote clients through the token does not keep the record
         * alive; once the record is collected, each call returns early or gives a default value.
         */
        private final WeakReference<ActiveSessionRecord> mRef;

        private MediaControllerStub(@NonNull ActiveSessionRecord record) {
            mRef = new WeakReference<>(record);
        }

        @Override
        public void play() throws RemoteException {
            final ActiveSessionRecord sessionRecord = mRef.get();
            if (sessionRecord == null) {
                return;
            }
            sessionRecord.play();
        }

        @Override
        public void pause() throws RemoteException {
            final ActiveSessionRecord sessionRecord = mRef.get();
            if (sessionRecord == null) {
                return;
            }
            sessionRecord.pause();
        }

        @Override
        public void seekTo(long position) throws RemoteException {
            final ActiveSessionRecord sessionRecord = mRef.get();
            if (sessionRecord == null) {
                return;
            }
            Logger.d(TAG, "seekTo:" + position);
            sessionRecord.mTransportController.seekTo(position);
        }

        @Override
        public void stop() throws RemoteException {
            // 不处理停止事件
        }

        @Override
        public void next() throws RemoteException {
            final ActiveSessionRecord sessionRecord = mRef.get();
            if (sessionRecord == null) {
                return;
            }
            sessionRecord.mTransportController.next();
        }

        @Override
        public void previous() throws RemoteException {
            final ActiveSessionRecord sessionRecord = mRef.get();
            if (sessionRecord == null) {
                return;
            }
            sessionRecord.mTransportController.previous();
        }

        /**
         * Reads the controller directly and gives STATE_NONE both when the record is gone and when
         * there is no state.
         */
        @Override
        public int getPlaybackState() throws RemoteException {
            final ActiveSessionRecord sessionRecord = mRef.get();
            if (sessionRecord == null) {
                return PlaybackState.STATE_NONE;
            }
            PlaybackState playbackState = sessionRecord.mMediaController.getPlaybackState();
            if (playbackState != null) {
                return playbackState.getState();
            }
            return PlaybackState.STATE_NONE;
        }

        /**
         * Gives -1 when the record is gone or there is no state; otherwise the raw position from
         * the last update, not advanced by elapsed time as dispatchPositionChange does.
         */
        @Override
        public long getPosition() throws RemoteException {
            final ActiveSessionRecord sessionRecord = mRef.get();
            if (sessionRecord == null) {
                return -1;
            }
            PlaybackState playbackState = sessionRecord.mMediaController.getPlaybackState();
            if (playbackState == null) {
                return -1;
            }
            return playbackState.getPosition();
        }

        /**
         * Gives an empty MediaMetaData when the record is gone; the controller's metadata may be
         * null and is passed to the constructor as is.
         */
        @Override
        public MediaMetaData getMediaMetaData() throws RemoteException {
            final ActiveSessionRecord sessionRecord = mRef.get();
            if (sessionRecord == null) {
                return new MediaMetaData();
            }
            MediaMetadata metadata = sessionRecord.getMediaController().getMetadata();
            return new MediaMetaData(metadata);
        }

        @Override
        public void registerMediaChangeListener(IMediaChangeListener listener)
                throws RemoteException {
            final ActiveSessionRecord sessionRecord = mRef.get();
            if (sessionRecord == null) {
                return;
            }
            // The wrapper is given this stub along with the listener; a listener that died before
            // it could be linked is not kept.
            MediaChangeListenerWrapper wrapper = new MediaChangeListenerWrapper(listener, this);
            if (listener.asBinder().isBinderAlive()) {
                sessionRecord.addMediaChangeCallback(wrapper);
            }
        }

        @Override
        public void unregisterMediaChangeListener(IMediaChangeListener listener)
                throws RemoteException {
            final ActiveSessionRecord sessionRecord = mRef.get();
            if (sessionRecord == null) {
                return;
            }
            sessionRecord.removeMediaChangeCallback(listener);
        }
    }

    /**
     * Non-static so it can reach the record's manager and dispatch methods; runs on the main
     * looper given at registration.
     */
    private final class MediaControllerCallback extends MediaController.Callback {

        /**
         * Only logs; the record stays registered and in use until release is called.
         */
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            Logger.d(TAG, "onSessionDestroyed");
        }

        @Override
        public void onPlaybackStateChanged(@Nullable PlaybackState state) {
            super.onPlaybackStateChanged(state);
            // A null state is ignored entirely, so neither the manager nor the listeners hear of
            // it.
            if (state != null) {
                Logger.d(TAG, "onPlaybackStateChanged: " + state.toString());
                // The manager is told before the remote listeners.
                mActiveAudioSessionManager.onActiveSessionPlaybackStateChange(ActiveSessionRecord.this,
                        state);
                dispatchPlaybackStateChange(state.getState());
            }
        }

        @Override
        public void onMetadataChanged(@Nullable MediaMetadata metadata) {
            super.onMetadataChanged(metadata);
            // Unlike playback state, null metadata is not filtered and reaches both the manager
            // and the listeners.
            mActiveAudioSessionManager.onActiveSessionMediaMetadataChange(ActiveSessionRecord.this,
                    metadata);
            dispatchMetaChange(metadata);
        }
    }
}

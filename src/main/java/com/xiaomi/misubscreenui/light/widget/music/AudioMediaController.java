/*
 * Wraps a remote media controller: transport commands and queries go straight through
 * SafeBinderCall, while change events arrive on a binder stub and fan out to local listeners. The
 * stub is registered remotely when the first local listener is added and unregistered when the
 * last one leaves, so an instance holds at most one remote registration. Each event is posted
 * under mLock to every listener's own handler. A listener removed after a post but before delivery
 * gets nothing, because its handler checks the registration flag that removal clears.
 */
package com.xiaomi.misubscreenui.light.widget.music;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.miplay.audio.IMediaChangeListener;
import com.miui.miplay.audio.IMediaController;
import com.miui.miplay.audio.data.MediaMetaData;
import com.miui.miplay.audio.utils.SafeBinderCall;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of one media session or speaker: sends transport commands and hands its changes to
 * MediaChangeListeners, each on its own handler. One remote listener is registered while any
 * local listener exists.
 */
public class AudioMediaController {
    private static final String TAG = "AudioMediaController";
    private static final int MSG_PLAYBACK_STATE_CHANGE = 1;
    private static final int MSG_BUFFER_STATE_CHANGE = 2;
    private static final int MSG_POSITION_CHANGE = 3;
    private static final int MSG_MEDIA_META_CHANGE = 4;

    /**
     * Guards mListeners, which binder threads read in dispatch while callers add and remove
     * listeners.
     */
    private final Object mLock = new Object();
    @NonNull
    private final IMediaController mController;
    private final SafeBinderCall mBinderCall = new SafeBinderCall();
    /**
     * One stub per controller, so the remote register and unregister calls always pass the same
     * binder object.
     */
    private final MediaChangeListenerStub mListenerStub = new MediaChangeListenerStub(this);
    @GuardedBy("mLock")
    private final List<MediaChangeMessageHandler> mListeners = new ArrayList<>();

    public AudioMediaController(@NonNull IMediaController controller) {
        mController = controller;
    }

    public void play() {
        mBinderCall.safeInvokeBinder(TAG, "play", mController::play);
    }

    public void pause() {
        mBinderCall.safeInvokeBinder(TAG, "pause", mController::pause);
    }

    public void next() {
        mBinderCall.safeInvokeBinder(TAG, "next", mController::next);
    }

    public void previous() {
        mBinderCall.safeInvokeBinder(TAG, "previous", mController::previous);
    }

    public int getPlaybackState() {
        return mBinderCall.safeInvokeBinder(TAG, "getPlaybackState", 0, mController::getPlaybackState);
    }

    /** Null when the service can't be reached. */
    @Nullable
    public MediaMetaData getMediaMetaData() {
        return mBinderCall.safeInvokeBinder(TAG, "getMediaMetaData", null, mController::getMediaMetaData);
    }

    /** A null handler delivers on the calling thread's looper. */
    public void registerMediaChangeListener(@NonNull MediaChangeListener listener, @Nullable Handler handler) {
        // Duplicates are found by identity, so registering the same listener twice keeps one entry
        // with its first handler; a handler passed the second time is ignored.
        synchronized (mLock) {
            for (MediaChangeMessageHandler item : mListeners) {
                if (item.mListener == listener) {
                    return;
                }
            }
            MediaChangeMessageHandler messageHandler = new MediaChangeMessageHandler(listener,
                    handler != null ? handler : new Handler());
            messageHandler.isRegister = true;
            mListeners.add(messageHandler);
            // A size of one means this is the first listener, the only moment the remote stub
            // needs registering.
            if (mListeners.size() == 1) {
                mBinderCall.safeInvokeBinder(TAG, "registerMediaChangeListener",
                        () -> mController.registerMediaChangeListener(mListenerStub));
            }
        }
    }

    public void unregisterMediaChangeListener(@NonNull MediaChangeListener listener) {
        synchronized (mLock) {
            boolean removed = mListeners.removeIf(item -> {
                if (item.mListener == listener) {
                    // Clearing the flag before removal makes messages already queued for this
                    // listener be dropped in handleMessage.
                    item.isRegister = false;
                    return true;
                }
                return false;
            });
            // Unregisters remotely only when a listener was actually removed and none remain;
            // removing an unknown listener does nothing.
            if (removed && mListeners.isEmpty()) {
                mBinderCall.safeInvokeBinder(TAG, "unregisterMediaChangeListener",
                        () -> mController.unregisterMediaChangeListener(mListenerStub));
            }
        }
    }

    /**
     * Runs on the binder thread that called the stub; holding mLock keeps the list stable while
     * each handler gets its own message.
     */
    private void dispatch(int what, Object data) {
        synchronized (mLock) {
            for (MediaChangeMessageHandler item : mListeners) {
                item.post(what, data);
            }
        }
    }

    /** Holds the controller weakly, as the service keeps this binder referenced. */
    private static final class MediaChangeListenerStub extends IMediaChangeListener.Stub {
        private final WeakReference<AudioMediaController> mRef;

        private MediaChangeListenerStub(AudioMediaController controller) {
            mRef = new WeakReference<>(controller);
        }

        private void dispatch(int what, Object data) {
            AudioMediaController controller = mRef.get();
            // Once the controller has been collected, events are dropped silently.
            if (controller != null) {
                controller.dispatch(what, data);
            }
        }

        @Override
        public void onPlaybackStateChange(int state) throws RemoteException {
            // The int is boxed to Integer here and unboxed by the matching cast in handleMessage;
            // the position takes the same path as a Long.
            dispatch(MSG_PLAYBACK_STATE_CHANGE, state);
        }

        @Override
        public void onBufferStateChange(int state) throws RemoteException {
            dispatch(MSG_BUFFER_STATE_CHANGE, state);
        }

        @Override
        public void onPositionChange(long position) throws RemoteException {
            dispatch(MSG_POSITION_CHANGE, position);
        }

        @Override
        public void onMediaMetaChange(MediaMetaData data) throws RemoteException {
            // Null metadata becomes an empty MediaMetaData, so listeners never receive null.
            dispatch(MSG_MEDIA_META_CHANGE, data != null ? data : new MediaMetaData());
        }
    }

    private static final class MediaChangeMessageHandler extends CallbackMessageHandler {
        @NonNull
        private final MediaChangeListener mListener;

        private MediaChangeMessageHandler(@NonNull MediaChangeListener listener, @NonNull Handler handler) {
            super(handler);
            mListener = listener;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Skips messages posted before this listener was unregistered.
            if (!isRegister) {
                return;
            }
            // An unknown what value falls through without calling the listener.
            switch (msg.what) {
                case MSG_PLAYBACK_STATE_CHANGE:
                    mListener.onPlaybackStateChange((Integer) msg.obj);
                    break;
                case MSG_BUFFER_STATE_CHANGE:
                    mListener.onBufferStateChange((Integer) msg.obj);
                    break;
                case MSG_POSITION_CHANGE:
                    mListener.onPositionChange((Long) msg.obj);
                    break;
                case MSG_MEDIA_META_CHANGE:
                    mListener.onMediaMetaChange((MediaMetaData) msg.obj);
                    break;
            }
        }
    }
}

/*
 * Stands between a host and a client's media listener. Each of the four events is passed straight
 * to the client's listener. When the client's binder dies, the wrapper removes itself from the
 * host, and release undoes the death link after a normal removal.
 */
package com.miui.miplay.audio.service;

import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.IMediaChangeListener;
import com.miui.miplay.audio.IMediaController;
import com.miui.miplay.audio.data.MediaMetaData;
import com.miui.miplay.audio.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * Forwards media events to a client's listener and unregisters it from its host when the client's
 * process dies.
 */
public class MediaChangeListenerWrapper implements IMediaChangeListener, IBinder.DeathRecipient {
    private static final String TAG = "MediaChangeListenerWrapper";
    @NonNull
    private final IMediaChangeListener mImpl;
    /**
     * Weak, so the wrapper does not keep the host alive; if the host has been collected,
     * binderDied does nothing.
     */
    private final WeakReference<IMediaController> mRef;

    public MediaChangeListenerWrapper(@NonNull IMediaChangeListener impl, IMediaController host) {
        mImpl = impl;
        try {
            // If linking fails, for example because the client's binder is already dead, the error
            // is only logged and the wrapper is built without death notification.
            mImpl.asBinder().linkToDeath(this, 0);
        } catch (RemoteException e) {
            Logger.e(TAG, "linkToDeath", e);
        }
        mRef = new WeakReference<>(host);
    }

    @Override
    public void binderDied() {
        Logger.d(TAG, "binderDied...");
        IMediaController host = mRef.get();
        if (host != null) {
            try {
                // Passes this wrapper, whose asBinder returns the client's binder rather than a
                // binder of its own.
                host.unregisterMediaChangeListener(this);
            } catch (RemoteException e) {
                Logger.e(TAG, "binderDied", e);
            }
        }
    }

    @Override
    public void onPlaybackStateChange(int state) throws RemoteException {
        mImpl.onPlaybackStateChange(state);
    }

    @Override
    public void onBufferStateChange(int state) throws RemoteException {
        mImpl.onBufferStateChange(state);
    }

    @Override
    public void onPositionChange(long position) throws RemoteException {
        mImpl.onPositionChange(position);
    }

    @Override
    public void onMediaMetaChange(MediaMetaData data) throws RemoteException {
        mImpl.onMediaMetaChange(data);
    }

    @Override
    public IBinder asBinder() {
        // The wrapper has no binder of its own and exposes the client's.
        return mImpl.asBinder();
    }

    /**
     * Call this when the listener is removed normally, so that a later death of the client does
     * not trigger a second unregister.
     */
    public void release() {
        IBinder binder = mImpl.asBinder();
        if (binder != null) {
            binder.unlinkToDeath(this, 0);
        }
    }
}

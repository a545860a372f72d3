/*
 * Reports playback, buffering, position and metadata changes from a media session to a listener in
 * another process, using the Binder AIDL pattern. The notifying side calls a Proxy, which writes
 * the interface token and the argument into a Parcel and sends it synchronously; the listener side
 * extends Stub, whose onTransact checks the token, reads the argument and calls the matching
 * method. Metadata travels behind a one-int presence marker so null is allowed. A process-wide
 * default implementation, settable once, handles calls the remote side reports as unhandled.
 */
package com.miui.miplay.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miui.miplay.audio.data.MediaMetaData;

/**
 * Binder callback for playback state, buffering, position and metadata changes.
 */
public interface IMediaChangeListener extends IInterface {

    void onPlaybackStateChange(int state) throws RemoteException;

    void onBufferStateChange(int state) throws RemoteException;

    /**
     * The position is a long, so it is written with writeLong and must be read with readLong;
     * reading an int here would misalign the parcel.
     */
    void onPositionChange(long position) throws RemoteException;

    void onMediaMetaChange(MediaMetaData metaData) throws RemoteException;

    abstract class Stub extends Binder implements IMediaChangeListener {

        /**
         * Proxy writes this string as the interface token and onTransact rejects requests whose
         * token differs, so both processes must share it.
         */
        private static final String DESCRIPTOR = "com.miui.miplay.audio.IMediaChangeListener";

        /**
         * Numbered from FIRST_CALL_TRANSACTION in declaration order, so onMediaMetaChange is 1 + 3
         * = 4; changing the order on one side only misroutes calls.
         */
        static final int TRANSACTION_onPlaybackStateChange = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onBufferStateChange = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onPositionChange = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onMediaMetaChange = (IBinder.FIRST_CALL_TRANSACTION + 3);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder of this process, else a
         * Proxy.
         */
        public static IMediaChangeListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IMediaChangeListener) {
                return (IMediaChangeListener) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the descriptor query before the switch, since that request has no interface
            // token to check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onPlaybackStateChange: {
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    this.onPlaybackStateChange(state);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onBufferStateChange: {
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    this.onBufferStateChange(state);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPositionChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // Matches the writeLong in Proxy.onPositionChange; the full 64-bit value is
                    // carried unchanged.
                    long position = data.readLong();
                    this.onPositionChange(position);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMediaMetaChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 0 stands for a null metadata object; otherwise
                    // MediaMetaData.CREATOR reads the fields that follow.
                    MediaMetaData metaData = data.readInt() != 0 ? MediaMetaData.CREATOR.createFromParcel(data) : null;
                    this.onMediaMetaChange(metaData);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Stores the fallback once per process: after a non-null impl is set, every further call
         * throws; passing null before that stores nothing and returns false.
         */
        public static boolean setDefaultImpl(IMediaChangeListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IMediaChangeListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IMediaChangeListener {

            /**
             * One static fallback for all proxies of this interface in the process, read through
             * Stub.getDefaultImpl.
             */
            public static IMediaChangeListener sDefaultImpl;
            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onPlaybackStateChange(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    if (!mRemote.transact(Stub.TRANSACTION_onPlaybackStateChange, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onPlaybackStateChange(state);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onBufferStateChange(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    if (!mRemote.transact(Stub.TRANSACTION_onBufferStateChange, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onBufferStateChange(state);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPositionChange(long position) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written right after the token, where onTransact expects it.
                    data.writeLong(position);
                    if (!mRemote.transact(Stub.TRANSACTION_onPositionChange, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onPositionChange(position);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMediaMetaChange(MediaMetaData metaData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence marker 1 and then the object, or 0 for null, so
                    // onTransact knows whether to call the CREATOR.
                    if (metaData != null) {
                        data.writeInt(1);
                        metaData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // With flag 0 the call blocks until the listener process replies; a false
                    // result sends the call to the default implementation if one is set, skipping
                    // the reply check.
                    if (!mRemote.transact(Stub.TRANSACTION_onMediaMetaChange, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onMediaMetaChange(metaData);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

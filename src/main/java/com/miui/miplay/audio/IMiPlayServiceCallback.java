/*
 * Defines the binder callback interface through which the audio service reports active audio
 * sessions, the device list, service and projection state, and errors to a client. Stub runs in
 * the receiving process: onTransact checks the interface token, reads the arguments in a fixed
 * order and calls the matching method on the subclass. Proxy runs in the sending process and
 * writes the token and arguments in that same order before a blocking transact. A process-wide
 * default implementation, shared by every Proxy, takes the call locally when the remote binder
 * does not handle a transaction code.
 */
package com.miui.miplay.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder callback of the audio-casting service towards one client.
 */
public interface IMiPlayServiceCallback extends IInterface {

    void onActiveAudioSessionChange(List<ActiveAudioSessionToken> tokens) throws RemoteException;

    void onAudioDeviceListChange(List<AudioDeviceToken> tokens) throws RemoteException;

    void onServiceStateChange(int state) throws RemoteException;

    void onProjectionStateChange(int state) throws RemoteException;

    void onError(int errorCode, String message) throws RemoteException;

    /**
     * Subclasses implement the five callbacks; the Stub object itself is the binder handed to the
     * sender, so asBinder returns this.
     */
    abstract class Stub extends Binder implements IMiPlayServiceCallback {

        /**
         * Every proxy writes this token first and every stub case checks it with enforceInterface,
         * so both processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.miui.miplay.audio.IMiPlayServiceCallback";

        /**
         * The five codes are FIRST_CALL_TRANSACTION plus 0 to 4, and sender and receiver must
         * agree on them. Renumbering one side alone makes the other dispatch a call to the wrong
         * method.
         */
        static final int TRANSACTION_onActiveAudioSessionChange = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onAudioDeviceListChange = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onServiceStateChange = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onProjectionStateChange = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 4);

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly in the same process, so no Proxy or parcel round trip is used
            // there.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder of this process, else a
         * Proxy.
         */
        public static IMiPlayServiceCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IMiPlayServiceCallback) {
                return (IMiPlayServiceCallback) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's interface query with the descriptor and does not call any
            // callback.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onActiveAudioSessionChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the list that Proxy wrote with writeTypedList, building each element
                    // through ActiveAudioSessionToken.CREATOR; a null list sent by the proxy
                    // arrives as null.
                    List<ActiveAudioSessionToken> tokens = data.createTypedArrayList(ActiveAudioSessionToken.CREATOR);
                    this.onActiveAudioSessionChange(tokens);
                    // Marks the reply as successful; Proxy reads this marker with readException.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAudioDeviceListChange: {
                    data.enforceInterface(DESCRIPTOR);
                    List<AudioDeviceToken> tokens = data.createTypedArrayList(AudioDeviceToken.CREATOR);
                    this.onAudioDeviceListChange(tokens);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onServiceStateChange: {
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    this.onServiceStateChange(state);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProjectionStateChange: {
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    this.onProjectionStateChange(state);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    int errorCode = data.readInt();
                    // The message is read after the code because Proxy.onError writes them in that
                    // order.
                    String message = data.readString();
                    this.onError(errorCode, message);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Any other code is left to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Set at most once per process. With no default yet, a null argument stores nothing and
         * returns false, and a non-null one is stored and returns true. Once a default is stored,
         * every later call throws, even with null.
         */
        public static boolean setDefaultImpl(IMiPlayServiceCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IMiPlayServiceCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Marshals each callback into a parcel and sends it to the remote binder. Flags 0 makes
         * the call two-way, so the caller blocks until the receiver has returned.
         */
        private static class Proxy implements IMiPlayServiceCallback {

            /**
             * Static, so one default serves every Proxy instance in the process.
             */
            public static IMiPlayServiceCallback sDefaultImpl;
            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onActiveAudioSessionChange(List<ActiveAudioSessionToken> tokens) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(tokens);
                    // transact returns false when the remote side did not handle the code. In that
                    // case, if a default is set, the call goes to it locally and the reply is
                    // never read. With no default, execution falls through to readException.
                    if (!mRemote.transact(Stub.TRANSACTION_onActiveAudioSessionChange, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onActiveAudioSessionChange(tokens);
                        return;
                    }
                    // Rethrows an exception the receiver recorded in the reply. The callbacks
                    // return void, so there is nothing else to read.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, on normal return, on the early
                    // return after the default implementation, and on exceptions.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAudioDeviceListChange(List<AudioDeviceToken> tokens) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(tokens);
                    if (!mRemote.transact(Stub.TRANSACTION_onAudioDeviceListChange, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onAudioDeviceListChange(tokens);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onServiceStateChange(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    if (!mRemote.transact(Stub.TRANSACTION_onServiceStateChange, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onServiceStateChange(state);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProjectionStateChange(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    if (!mRemote.transact(Stub.TRANSACTION_onProjectionStateChange, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onProjectionStateChange(state);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(int errorCode, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // errorCode is written before message to match the read order in Stub's
                    // TRANSACTION_onError case.
                    data.writeInt(errorCode);
                    data.writeString(message);
                    if (!mRemote.transact(Stub.TRANSACTION_onError, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onError(errorCode, message);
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

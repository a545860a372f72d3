/*
 * Lets one process query and drive a service in another process over Android Binder.
 * Stub.asInterface turns an IBinder into the interface, using Proxy for a binder from another
 * process. Proxy writes the interface token and the arguments into a Parcel and sends a numbered
 * transaction. onTransact on the serving Stub checks the token, reads the arguments in the same
 * order, runs the method, and writes a no-exception marker and then the result. Both sides must
 * agree on numbers and encoding. Default answers every call with 0, false, null or nothing, and
 * can be installed through setDefaultImpl as the fallback for proxies whose remote end does not
 * handle a code.
 */
package com.miui.miplay.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the audio-casting service: state, sessions, devices and callbacks.
 */
public interface IMiPlayAudioService extends IInterface {

    int getServiceVersion() throws RemoteException;

    int getServiceState() throws RemoteException;

    int getProjectionState() throws RemoteException;

    void registerMiPlayServiceCallback(IMiPlayServiceCallback callback) throws RemoteException;

    void unregisterMiPlayServiceCallback(IMiPlayServiceCallback callback) throws RemoteException;

    List<ActiveAudioSessionToken> queryActiveAudioSession() throws RemoteException;

    List<AudioDeviceToken> queryDeviceList() throws RemoteException;

    boolean scanDevice() throws RemoteException;

    boolean stopScanDevice() throws RemoteException;

    void markUIStart(int type) throws RemoteException;

    void markUIStop(int type) throws RemoteException;

    abstract class Stub extends Binder implements IMiPlayAudioService {

        /**
         * Identifies this interface. attachInterface registers the Stub under it, every Proxy
         * request opens with it, enforceInterface checks it and the INTERFACE_TRANSACTION reply
         * returns it, so both ends need the same string.
         */
        private static final String DESCRIPTOR = "com.miui.miplay.audio.IMiPlayAudioService";

        /**
         * Codes start at IBinder.FIRST_CALL_TRANSACTION, which is 1, so getServiceVersion is 1,
         * scanDevice is 8 and markUIStop is 11. Only the number identifies the method on the wire.
         * Appending a method leaves existing codes as they are, while inserting or reordering
         * shifts every later code and misroutes calls from peers built with the old numbering.
         */
        static final int TRANSACTION_getServiceVersion = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getServiceState = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getProjectionState = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_registerMiPlayServiceCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_unregisterMiPlayServiceCallback = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_queryActiveAudioSession = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_queryDeviceList = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_scanDevice = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_stopScanDevice = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_markUIStart = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_markUIStop = (IBinder.FIRST_CALL_TRANSACTION + 10);

        public Stub() {
            // Registering under DESCRIPTOR is what lets asInterface return this very object, with
            // no parceling, to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder of this process, else a
         * Proxy.
         */
        public static IMiPlayAudioService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Only a binder whose object lives in this process has an interface attached; for any
            // other binder this yields null and a Proxy is built around it.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IMiPlayAudioService) {
                return (IMiPlayAudioService) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before the switch and without a token check, so a caller can learn which
            // interface this binder serves.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getServiceVersion: {
                    // Must stay the first read: Proxy puts the token ahead of every argument, and
                    // a token naming another interface stops the call before the method runs.
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getServiceVersion();
                    // Marker first and result second, matching Proxy, which calls readException
                    // before reading the int.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getServiceState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getServiceState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getProjectionState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getProjectionState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_registerMiPlayServiceCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback crosses as a strong binder and is rebuilt by
                    // IMiPlayServiceCallback.Stub.asInterface, so the implementation gets an
                    // IMiPlayServiceCallback, not a raw IBinder.
                    IMiPlayServiceCallback callback = IMiPlayServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerMiPlayServiceCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterMiPlayServiceCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IMiPlayServiceCallback callback = IMiPlayServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterMiPlayServiceCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queryActiveAudioSession: {
                    data.enforceInterface(DESCRIPTOR);
                    List<ActiveAudioSessionToken> result = this.queryActiveAudioSession();
                    reply.writeNoException();
                    // writeTypedList writes the element count and then each token's parcel form,
                    // or -1 alone for a null list. Proxy's createTypedArrayList turns -1 back into
                    // null, and an empty list arrives as an empty list.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_queryDeviceList: {
                    data.enforceInterface(DESCRIPTOR);
                    List<AudioDeviceToken> result = this.queryDeviceList();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_scanDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.scanDevice();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; Proxy treats any
                    // non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopScanDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.stopScanDevice();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_markUIStart: {
                    data.enforceInterface(DESCRIPTOR);
                    // The single int argument is read right after the token, the same spot where
                    // Proxy wrote it.
                    int type = data.readInt();
                    this.markUIStart(type);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_markUIStop: {
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    this.markUIStop(type);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes go to Binder.onTransact, which returns false for codes it does
                    // not handle. That false reaches the caller's transact and is what triggers
                    // the Proxy fallback.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Stores the fallback in a static field of Proxy, shared by every proxy of this interface
         * in the process. Any call after a value is set throws, even with null. Passing null while
         * unset leaves the field empty and returns false.
         */
        public static boolean setDefaultImpl(IMiPlayAudioService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IMiPlayAudioService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IMiPlayAudioService {

            /**
             * Read through getDefaultImpl only when transact returns false; written only by
             * setDefaultImpl.
             */
            public static IMiPlayAudioService sDefaultImpl;
            /**
             * Binder of the serving object, returned by asBinder, so a Proxy converts back to the
             * remote binder and not to itself.
             */
            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getServiceVersion() throws RemoteException {
                // Both parcels come from a shared pool and are recycled in the finally block on
                // every exit, including the early return through the fallback and a thrown
                // exception.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token leads every request because enforceInterface reads it before any
                    // argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call that blocks for the reply. When the serving
                    // side reports the code as unhandled and a fallback exists, the fallback's
                    // answer is returned and the reply is never read.
                    if (!mRemote.transact(Stub.TRANSACTION_getServiceVersion, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getServiceVersion();
                    }
                    // Rethrows an exception recorded by the serving side; otherwise it consumes
                    // the no-exception marker before the result is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getServiceState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getServiceState, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getServiceState();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getProjectionState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getProjectionState, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getProjectionState();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerMiPlayServiceCallback(IMiPlayServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback goes out as a null binder. Otherwise only the callback's
                    // binder crosses, not the Java object.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (!mRemote.transact(Stub.TRANSACTION_registerMiPlayServiceCallback, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().registerMiPlayServiceCallback(callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterMiPlayServiceCallback(IMiPlayServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (!mRemote.transact(Stub.TRANSACTION_unregisterMiPlayServiceCallback, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterMiPlayServiceCallback(callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<ActiveAudioSessionToken> queryActiveAudioSession() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_queryActiveAudioSession, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().queryActiveAudioSession();
                    }
                    reply.readException();
                    // Rebuilds the list with ActiveAudioSessionToken.CREATOR from the count
                    // onTransact wrote. A count of -1 yields null, so callers can receive null as
                    // well as an empty list.
                    return reply.createTypedArrayList(ActiveAudioSessionToken.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<AudioDeviceToken> queryDeviceList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_queryDeviceList, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().queryDeviceList();
                    }
                    reply.readException();
                    // Same encoding as queryActiveAudioSession, read back with
                    // AudioDeviceToken.CREATOR.
                    return reply.createTypedArrayList(AudioDeviceToken.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean scanDevice() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_scanDevice, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().scanDevice();
                    }
                    reply.readException();
                    // Any non-zero int is true, matching the 1 or 0 written by onTransact.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean stopScanDevice() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_stopScanDevice, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().stopScanDevice();
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void markUIStart(int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written after the token, where onTransact reads it.
                    data.writeInt(type);
                    if (!mRemote.transact(Stub.TRANSACTION_markUIStart, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().markUIStart(type);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void markUIStop(int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    if (!mRemote.transact(Stub.TRANSACTION_markUIStop, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().markUIStop(type);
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

    /** Stands for a service that is not connected: asBinder() is null. */
    class Default implements IMiPlayAudioService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int getServiceVersion() throws RemoteException {
            // Each int query answers 0 here, the same value a Proxy fallback built on this class
            // would return.
            return 0;
        }

        @Override
        public int getServiceState() throws RemoteException {
            return 0;
        }

        @Override
        public int getProjectionState() throws RemoteException {
            return 0;
        }

        /**
         * Registration and both UI marks do nothing here, so a callback passed in is never stored
         * or called.
         */
        @Override
        public void registerMiPlayServiceCallback(IMiPlayServiceCallback callback) throws RemoteException {
        }

        @Override
        public void unregisterMiPlayServiceCallback(IMiPlayServiceCallback callback) throws RemoteException {
        }

        @Override
        public List<ActiveAudioSessionToken> queryActiveAudioSession() throws RemoteException {
            // Null rather than an empty list, the same value a remote end produces by writing a
            // null list.
            return null;
        }

        @Override
        public List<AudioDeviceToken> queryDeviceList() throws RemoteException {
            return null;
        }

        @Override
        public boolean scanDevice() throws RemoteException {
            // Both scan calls report false without doing anything.
            return false;
        }

        @Override
        public boolean stopScanDevice() throws RemoteException {
            return false;
        }

        @Override
        public void markUIStart(int type) throws RemoteException {
        }

        @Override
        public void markUIStop(int type) throws RemoteException {
        }
    }
}

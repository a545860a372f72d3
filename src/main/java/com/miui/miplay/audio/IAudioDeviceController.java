/*
 * Carries calls for one audio output device across a process boundary using the Android Binder
 * AIDL pattern. A client turns a binder into an IAudioDeviceController with Stub.asInterface: an
 * object in the same process is used directly, otherwise a Proxy packs each call into a Parcel
 * (interface token, then arguments) and sends it with a transaction code. On the serving side
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation, then writes a no-exception header followed by the result. Listener and
 * media-controller objects cross as binders and are wrapped again by their own Stub.asInterface. A
 * process-wide default implementation can take over calls that the remote side reports as
 * unhandled.
 */
package com.miui.miplay.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder control of one audio output device: select, volume, connection, listeners.
 */
public interface IAudioDeviceController extends IInterface {

    /**
     * Returns the media controller as a binder-backed interface; a null result crosses as a null
     * binder and comes back to the caller as null.
     */
    IMediaController getMediaController() throws RemoteException;

    /**
     * Takes no arguments and returns an int status from the implementation; the int travels after
     * the no-exception header in the reply.
     */
    int selectDevice() throws RemoteException;

    int cancelSelectDevice() throws RemoteException;

    int getDeviceSelectStatus() throws RemoteException;

    int getVolume() throws RemoteException;

    int getVolumeMax() throws RemoteException;

    int getVolumeMin() throws RemoteException;

    /**
     * The two ints are sent in the order volume, flags, and onTransact reads them back in that
     * same order.
     */
    void setStreamVolume(int volume, int flags) throws RemoteException;

    int getDeviceConnectionState() throws RemoteException;

    /**
     * The listener crosses the process as a binder, so on the serving side it arrives as a Proxy
     * whose callbacks go back to the registering process.
     */
    void registerDeviceChangeListener(IDeviceChangeListener listener) throws RemoteException;

    void unregisterDeviceChangeListener(IDeviceChangeListener listener) throws RemoteException;

    /**
     * Same as selectDevice, but with one int argument written before the call and read back by
     * onTransact.
     */
    int selectDeviceWithType(int mediaType) throws RemoteException;

    /**
     * Serving half: subclass it and implement the methods, then hand asBinder() to clients;
     * onTransact turns each incoming transaction into one call of those methods.
     */
    abstract class Stub extends Binder implements IAudioDeviceController {

        /**
         * Written first into every request by Proxy and checked by enforceInterface in onTransact,
         * so both processes must use this exact string; also the key attachInterface registers for
         * queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.miui.miplay.audio.IAudioDeviceController";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, for example
         * selectDeviceWithType is 1 + 11 = 12; client and service must agree on every code, so
         * reordering or inserting one shifts all later codes and misroutes calls.
         */
        static final int TRANSACTION_getMediaController = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_selectDevice = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_cancelSelectDevice = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getDeviceSelectStatus = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getVolume = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getVolumeMax = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getVolumeMin = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setStreamVolume = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getDeviceConnectionState = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_registerDeviceChangeListener = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_unregisterDeviceChangeListener = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_selectDeviceWithType = (IBinder.FIRST_CALL_TRANSACTION + 11);

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is
            // how asInterface avoids building a Proxy for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder of this process, else a
         * Proxy.
         */
        public static IAudioDeviceController asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface only yields an object when the binder lives in this process and
            // was attached under the same descriptor; for a remote binder it gives null and the
            // Proxy path is taken.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IAudioDeviceController) {
                return (IAudioDeviceController) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before any token check, because such a request
            // carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getMediaController: {
                    // Throws a SecurityException when the token written by the caller does not
                    // equal DESCRIPTOR, so a parcel meant for another interface never reaches the
                    // implementation.
                    data.enforceInterface(DESCRIPTOR);
                    IMediaController result = this.getMediaController();
                    // The no-exception header has to come before the result, since Proxy calls
                    // readException first and readInt second.
                    reply.writeNoException();
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_selectDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.selectDevice();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_cancelSelectDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.cancelSelectDevice();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getDeviceSelectStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getDeviceSelectStatus();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getVolume();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getVolumeMax: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getVolumeMax();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getVolumeMin: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getVolumeMin();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setStreamVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order volume then flags mirrors Proxy.setStreamVolume; the name
                    // volumeFlags keeps this value apart from the transaction flags parameter of
                    // onTransact.
                    int volume = data.readInt();
                    int volumeFlags = data.readInt();
                    this.setStreamVolume(volume, volumeFlags);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDeviceConnectionState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getDeviceConnectionState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_registerDeviceChangeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder gives a null listener here; a binder from another process
                    // becomes an IDeviceChangeListener Proxy.
                    IDeviceChangeListener listener = IDeviceChangeListener.Stub.asInterface(data.readStrongBinder());
                    this.registerDeviceChangeListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterDeviceChangeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IDeviceChangeListener listener = IDeviceChangeListener.Stub.asInterface(data.readStrongBinder());
                    this.unregisterDeviceChangeListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_selectDeviceWithType: {
                    data.enforceInterface(DESCRIPTOR);
                    int mediaType = data.readInt();
                    int result = this.selectDeviceWithType(mediaType);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Codes this switch does not know go to Binder.onTransact, which returns false
                    // for codes it does not handle; Proxy sees that false from transact and may
                    // fall back to the default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Can succeed at most once per process: once a non-null impl is stored, any later call
         * throws, even one passing null. A null impl before that is not stored and returns false,
         * so a later call can still set one.
         */
        public static boolean setDefaultImpl(IAudioDeviceController impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns the stored fallback or null; every Proxy method consults it only when transact
         * returns false.
         */
        public static IAudioDeviceController getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Client half: holds the remote binder and turns each interface method into one
         * synchronous transaction.
         */
        private static class Proxy implements IAudioDeviceController {

            /**
             * Static, so one fallback is shared by every Proxy of this interface in the process;
             * written only through Stub.setDefaultImpl.
             */
            public static IAudioDeviceController sDefaultImpl;
            /**
             * Binder of the serving process; every method sends its transaction here and asBinder
             * returns it so the proxy can be passed on.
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
            public IMediaController getMediaController() throws RemoteException {
                // Both parcels come from the Parcel pool and are recycled in the finally block,
                // also when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be the first thing in the request, because enforceInterface
                    // reads it before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, so transact blocks until the reply is
                    // filled; a false return means the remote did not handle the code, and then a
                    // set default implementation answers instead.
                    if (!mRemote.transact(Stub.TRANSACTION_getMediaController, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getMediaController();
                    }
                    // Rethrows an exception the serving side wrote into the reply; on success it
                    // consumes the header that writeNoException wrote.
                    reply.readException();
                    // Wraps the returned binder the same way a client would: null stays null, a
                    // local object is used directly, anything else gets a Proxy.
                    return IMediaController.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int selectDevice() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same pattern as getMediaController: a false transact return with a fallback
                    // set delegates, otherwise the header is checked and the int result read.
                    if (!mRemote.transact(Stub.TRANSACTION_selectDevice, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().selectDevice();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int cancelSelectDevice() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_cancelSelectDevice, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().cancelSelectDevice();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getDeviceSelectStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getDeviceSelectStatus, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getDeviceSelectStatus();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVolume() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getVolume, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getVolume();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVolumeMax() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getVolumeMax, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getVolumeMax();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVolumeMin() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getVolumeMin, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getVolumeMin();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setStreamVolume(int volume, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments follow the token in the order onTransact reads them; swapping
                    // these writes would swap volume and flags on the serving side.
                    data.writeInt(volume);
                    data.writeInt(flags);
                    // On the fallback path the reply is never read, since nothing was written into
                    // it.
                    if (!mRemote.transact(Stub.TRANSACTION_setStreamVolume, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().setStreamVolume(volume, flags);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getDeviceConnectionState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getDeviceConnectionState, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getDeviceConnectionState();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerDeviceChangeListener(IDeviceChangeListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder rather than failing, and onTransact
                    // turns it back into null.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (!mRemote.transact(Stub.TRANSACTION_registerDeviceChangeListener, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().registerDeviceChangeListener(listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterDeviceChangeListener(IDeviceChangeListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the listener's binder; on the serving side asInterface wraps that
                    // binder again before unregisterDeviceChangeListener is called.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (!mRemote.transact(Stub.TRANSACTION_unregisterDeviceChangeListener, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterDeviceChangeListener(listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int selectDeviceWithType(int mediaType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The int argument goes after the token, matching the single readInt in the
                    // selectDeviceWithType case of onTransact.
                    data.writeInt(mediaType);
                    if (!mRemote.transact(Stub.TRANSACTION_selectDeviceWithType, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().selectDeviceWithType(mediaType);
                    }
                    reply.readException();
                    // The result is read only after readException returned normally, so a remote
                    // failure surfaces as an exception and not as a garbage int.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

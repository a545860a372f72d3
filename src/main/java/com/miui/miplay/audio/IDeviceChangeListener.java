/*
 * Delivers change notifications about one audio output device from the process that owns the
 * device to a listener in another process, using the Binder AIDL pattern. The owning side holds a
 * Proxy and calls it; the listener process extends Stub, whose onTransact reads the arguments and
 * calls the listener method. DeviceInfo is sent behind a one-int presence marker, so a null info
 * also arrives as null. As in the other interfaces here, a process-wide default implementation can
 * answer calls that the remote side reports as unhandled.
 */
package com.miui.miplay.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miui.miplay.audio.data.DeviceInfo;

/**
 * Binder callback for changes of one audio output device.
 */
public interface IDeviceChangeListener extends IInterface {

    /**
     * The info object is carried as a Parcelable behind a presence marker, so null is a valid
     * argument.
     */
    void onDeviceInfoChange(DeviceInfo info) throws RemoteException;

    void onDeviceConnectionStateChange(int state) throws RemoteException;

    void onDeviceSelectStatusChange(int status) throws RemoteException;

    /**
     * Sends both the current and the maximum volume in one call, written and read in the order
     * volume, maxVolume.
     */
    void onVolumeChange(int volume, int maxVolume) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceChangeListener {

        /**
         * Must be identical in both processes: Proxy writes it as the token and enforceInterface
         * rejects any request carrying a different one.
         */
        private static final String DESCRIPTOR = "com.miui.miplay.audio.IDeviceChangeListener";

        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION, so onVolumeChange is 1 + 3 =
         * 4; both sides must use the same numbering.
         */
        static final int TRANSACTION_onDeviceInfoChange = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDeviceConnectionStateChange = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onDeviceSelectStatusChange = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onVolumeChange = (IBinder.FIRST_CALL_TRANSACTION + 3);

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface returns it directly when the
            // listener lives in the caller's process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder of this process, else a
         * Proxy.
         */
        public static IDeviceChangeListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IDeviceChangeListener) {
                return (IDeviceChangeListener) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onDeviceInfoChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 0 means the sender passed null; any other value means a DeviceInfo
                    // follows and is rebuilt through its CREATOR.
                    DeviceInfo info = data.readInt() != 0 ? DeviceInfo.CREATOR.createFromParcel(data) : null;
                    this.onDeviceInfoChange(info);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDeviceConnectionStateChange: {
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    this.onDeviceConnectionStateChange(state);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDeviceSelectStatusChange: {
                    data.enforceInterface(DESCRIPTOR);
                    int status = data.readInt();
                    this.onDeviceSelectStatusChange(status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onVolumeChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order matches the write order in Proxy.onVolumeChange; reversing either
                    // side would swap volume and maxVolume.
                    int volume = data.readInt();
                    int maxVolume = data.readInt();
                    this.onVolumeChange(volume, maxVolume);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes fall through to Binder.onTransact, which returns false for
                    // codes it does not handle, letting the calling Proxy use its default
                    // implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The first non-null impl is stored for the whole process; every later call throws, while
         * a null impl before that is ignored and returns false.
         */
        public static boolean setDefaultImpl(IDeviceChangeListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IDeviceChangeListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IDeviceChangeListener {

            /**
             * Shared by all proxies of this listener type in the process and used only when
             * transact returns false.
             */
            public static IDeviceChangeListener sDefaultImpl;
            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDeviceInfoChange(DeviceInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 followed by the object's fields, or 0 alone for null, matching the
                    // readInt check in onTransact.
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 waits for the reply; if the remote did not handle the code and a
                    // fallback exists, the fallback receives the original info object.
                    if (!mRemote.transact(Stub.TRANSACTION_onDeviceInfoChange, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onDeviceInfoChange(info);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDeviceConnectionStateChange(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    if (!mRemote.transact(Stub.TRANSACTION_onDeviceConnectionStateChange, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onDeviceConnectionStateChange(state);
                        return;
                    }
                    // Rethrows an exception the listener side wrote into the reply, so a failing
                    // callback is reported back to the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDeviceSelectStatusChange(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    if (!mRemote.transact(Stub.TRANSACTION_onDeviceSelectStatusChange, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onDeviceSelectStatusChange(status);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onVolumeChange(int volume, int maxVolume) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Both ints follow the token in the order onTransact reads them.
                    data.writeInt(volume);
                    data.writeInt(maxVolume);
                    if (!mRemote.transact(Stub.TRANSACTION_onVolumeChange, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onVolumeChange(volume, maxVolume);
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

/*
 * Binder interface for reporting that the list of active audio sessions has changed. On the
 * receiving side, Stub takes a transaction, unpacks the token list and calls
 * onActiveAudioSessionChange. On the sending side, Proxy packs the list into a parcel and sends it
 * through the remote binder. Both sides must agree on DESCRIPTOR and on the single transaction
 * code. Default is an implementation that does nothing.
 */
package com.miui.miplay.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IActiveAudioSessionChangeListener extends IInterface {

    void onActiveAudioSessionChange(List<ActiveAudioSessionToken> audioSessionTokens) throws
            RemoteException;

    abstract class Stub extends Binder implements IActiveAudioSessionChangeListener {

        private static final String DESCRIPTOR = "com.miui.miplay.audio.IActiveAudioSessionChangeListener";

        /**
         * This is the only method code; the proxy sends it and onTransact dispatches on it.
         */
        static final int TRANSACTION_onActiveAudioSessionChange = (IBinder.FIRST_CALL_TRANSACTION
                + 0);

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it when the
            // binder is used inside the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IActiveAudioSessionChangeListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                // Within the same process, the stub itself is returned, so calls are direct Java
                // calls. Otherwise a Proxy is created to marshal each call across the binder.
                IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                if (iInterface != null && iInterface instanceof IActiveAudioSessionChangeListener) {
                    return (IActiveAudioSessionChangeListener) iInterface;
                } else {
                    return new Proxy(iBinder);
                }
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any code other than the method's is either the descriptor query, answered here, or
            // handed to Binder's own handling.
            if (code != TRANSACTION_onActiveAudioSessionChange) {
                // answer with the descriptor
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            } else {
                // Throws if the parcel's interface token doesn't match DESCRIPTOR, so a parcel
                // written for a different interface is rejected before it is read.
                data.enforceInterface(DESCRIPTOR);
                // Reads the list using the token CREATOR; this is the counterpart of
                // writeTypedList in the proxy.
                this.onActiveAudioSessionChange(data.createTypedArrayList(ActiveAudioSessionToken.CREATOR));
                reply.writeNoException();
                return true;
            }
        }

        /**
         * The default can be set only once. Any call after a successful set throws, even when impl
         * is null. A first call with null just returns false and leaves the default unset.
         */
        public static boolean setDefaultImpl(IActiveAudioSessionChangeListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IActiveAudioSessionChangeListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IActiveAudioSessionChangeListener {

            public static IActiveAudioSessionChangeListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onActiveAudioSessionChange(List<ActiveAudioSessionToken> audioSessionTokens) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(audioSessionTokens);
                    // If transact returns false, the remote side did not handle the code. When a
                    // default is set, the call is then made on it locally, and the early return
                    // skips readException.
                    if (!mRemote.transact(Stub.TRANSACTION_onActiveAudioSessionChange, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onActiveAudioSessionChange(audioSessionTokens);
                        return;
                    }

                    // Rethrows any exception the remote side recorded in the reply; on success the
                    // stub writes writeNoException, so this returns normally.
                    reply.readException();

                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    class Default implements IActiveAudioSessionChangeListener {
        @Override
        public IBinder asBinder() {
            // The no-op default has no binder behind it, so this returns null.
            return null;
        }

        @Override
        public void onActiveAudioSessionChange(List<ActiveAudioSessionToken> audioSessionTokens)
                throws RemoteException {
        }
    }
}

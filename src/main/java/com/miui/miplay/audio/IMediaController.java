/*
 * Moves media-control calls from one process to another over Android Binder. Stub.asInterface
 * turns an IBinder into an IMediaController, wrapping a binder from another process in Proxy.
 * Proxy writes the interface token and the arguments into a Parcel and sends a numbered
 * transaction. On the serving side, onTransact checks the token, reads the arguments in the same
 * order, calls the matching method of the Stub subclass, and writes a no-exception marker followed
 * by any result. Both sides must agree on every transaction number and on the order and encoding
 * of each value. A process-wide fallback, installed once through setDefaultImpl, takes a call when
 * the remote end reports that it did not handle its code.
 */
package com.miui.miplay.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miui.miplay.audio.data.MediaMetaData;

/**
 * Binder control of one media session or speaker: transport, state, metadata, listeners.
 */
public interface IMediaController extends IInterface {

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    void seekTo(long positionMs) throws RemoteException;

    void next() throws RemoteException;

    void previous() throws RemoteException;

    int getPlaybackState() throws RemoteException;

    long getPosition() throws RemoteException;

    MediaMetaData getMediaMetaData() throws RemoteException;

    void registerMediaChangeListener(IMediaChangeListener listener) throws RemoteException;

    void unregisterMediaChangeListener(IMediaChangeListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IMediaController {

        /**
         * Interface token. attachInterface registers the Stub under it, every Proxy request opens
         * with it, enforceInterface checks it, and the INTERFACE_TRANSACTION reply returns it, so
         * both processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.miui.miplay.audio.IMediaController";

        /**
         * A method is known on the wire only by its number, counted from
         * IBinder.FIRST_CALL_TRANSACTION, which is 1: play is 1, seekTo is 4 and
         * unregisterMediaChangeListener is 11. Proxy and onTransact share these constants, so
         * inserting or reordering a method shifts every later code, and a peer built with the old
         * numbering would run the wrong method.
         */
        static final int TRANSACTION_play = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_seekTo = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_next = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_previous = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getPlaybackState = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getPosition = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getMediaMetaData = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_registerMediaChangeListener = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_unregisterMediaChangeListener = (IBinder.FIRST_CALL_TRANSACTION + 10);

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is
            // what lets asInterface hand callers in the same process the object itself, with no
            // parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder of this process, else a
         * Proxy.
         */
        public static IMediaController asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // A binder whose object lives in another process has no local interface attached, so
            // this yields null and the binder is wrapped in a Proxy instead.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IMediaController) {
                return (IMediaController) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before the switch and without a token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_play: {
                    // Reads the token that Proxy wrote first and rejects the call before the
                    // method runs if the token names another interface. Arguments sit after the
                    // token, so this must stay the first read.
                    data.enforceInterface(DESCRIPTOR);
                    this.play();
                    // The no-exception marker goes in before any result, because Proxy calls
                    // readException first and reads the result only after it.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_seekTo: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the same order Proxy wrote them after the token; here
                    // that is a single long.
                    long positionMs = data.readLong();
                    this.seekTo(positionMs);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_next: {
                    data.enforceInterface(DESCRIPTOR);
                    this.next();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_previous: {
                    data.enforceInterface(DESCRIPTOR);
                    this.previous();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPlaybackState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getPlaybackState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    long result = this.getPosition();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_getMediaMetaData: {
                    data.enforceInterface(DESCRIPTOR);
                    MediaMetaData result = this.getMediaMetaData();
                    reply.writeNoException();
                    // A presence flag precedes the metadata: 1 followed by its parcel form, or 0
                    // alone for null. Proxy reads this flag before calling MediaMetaData.CREATOR,
                    // so a null result crosses as null rather than as an empty object.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerMediaChangeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener travels as a strong binder and is turned back into an
                    // IMediaChangeListener before the implementation sees it.
                    // unregisterMediaChangeListener receives its listener through the same
                    // conversion.
                    IMediaChangeListener listener = IMediaChangeListener.Stub.asInterface(data.readStrongBinder());
                    this.registerMediaChangeListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterMediaChangeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IMediaChangeListener listener = IMediaChangeListener.Stub.asInterface(data.readStrongBinder());
                    this.unregisterMediaChangeListener(listener);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes this Stub does not know go to Binder.onTransact, which returns false
                    // for codes it does not handle. On the calling side, that false is what makes
                    // Proxy try the default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The fallback lives in a static field of Proxy, so one value serves every proxy of this
         * interface in the process. Once it is set, any later call throws, even a call with null.
         * Passing null while it is unset changes nothing and returns false.
         */
        public static boolean setDefaultImpl(IMediaController impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IMediaController getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IMediaController {

            /**
             * Read through getDefaultImpl by each Proxy method when transact returns false, and
             * written only by setDefaultImpl.
             */
            public static IMediaController sDefaultImpl;
            /**
             * Binder of the serving object. asBinder returns it, so converting a Proxy back to a
             * binder yields the remote binder rather than the wrapper.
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
            public void play() throws RemoteException {
                // Both parcels come from a shared pool and are recycled in the finally block on
                // every exit, including the early return after the fallback and a thrown
                // exception. Neither may be used after recycle.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Written before anything else because enforceInterface in onTransact reads it
                    // first.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call that waits for the reply. A false result
                    // means the serving side did not handle this code. Only then, and only if a
                    // fallback is set, is the call repeated on the fallback, and the reply is left
                    // unread.
                    if (!mRemote.transact(Stub.TRANSACTION_play, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().play();
                        return;
                    }
                    // Rethrows an exception that the serving side recorded in the reply; otherwise
                    // it consumes the no-exception marker.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_pause, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().pause();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_stop, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().stop();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void seekTo(long positionMs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written right after the token, the position where onTransact reads it.
                    data.writeLong(positionMs);
                    if (!mRemote.transact(Stub.TRANSACTION_seekTo, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().seekTo(positionMs);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void next() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_next, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().next();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void previous() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_previous, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().previous();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPlaybackState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getPlaybackState, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getPlaybackState();
                    }
                    reply.readException();
                    // The int follows the exception marker, mirroring the
                    // writeNoException-then-writeInt order in onTransact.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getPosition() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getPosition, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getPosition();
                    }
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public MediaMetaData getMediaMetaData() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getMediaMetaData, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getMediaMetaData();
                    }
                    reply.readException();
                    // Reads the presence flag written by onTransact: 0 gives null, and any other
                    // value parses the metadata that follows.
                    return reply.readInt() != 0 ? MediaMetaData.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerMediaChangeListener(IMediaChangeListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder. Otherwise only the listener's
                    // binder crosses, not the Java object.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (!mRemote.transact(Stub.TRANSACTION_registerMediaChangeListener, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().registerMediaChangeListener(listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterMediaChangeListener(IMediaChangeListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (!mRemote.transact(Stub.TRANSACTION_unregisterMediaChangeListener, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterMediaChangeListener(listener);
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

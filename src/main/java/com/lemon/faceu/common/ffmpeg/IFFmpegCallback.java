/*
 * Binder plumbing for the single call onResult(boolean). Stub is the receiving side, implemented
 * by the party that wants the result, and Proxy is what the caller in another process uses to
 * reach it. asInterface returns the local object when caller and object share a process; otherwise
 * it wraps the binder in a Proxy.
 */
package com.lemon.faceu.common.ffmpeg;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What FFmpegCommandService calls back when a command has run; the binder interface an aidl file
 * with onResult(boolean) would give.
 */
public interface IFFmpegCallback extends IInterface {

    void onResult(boolean success) throws RemoteException;

    abstract class Stub extends Binder implements IFFmpegCallback {
        static final String DESCRIPTOR = "com.lemon.faceu.common.ffmpeg.IFFmpegCallback";
        /**
         * This is the only transaction code, and both sides must agree on it and on DESCRIPTOR, or
         * onTransact falls through to Binder's default handling.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object from within its
            // own process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IFFmpegCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IFFmpegCallback) {
                return (IFFmpegCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onResult) {
                // enforceInterface checks the token that Proxy wrote first, so a parcel meant for
                // another interface is rejected.
                data.enforceInterface(DESCRIPTOR);
                // The boolean travels as an int, 1 for true and 0 for false, matching what
                // Proxy.onResult writes.
                onResult(data.readInt() != 0);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IFFmpegCallback {
            final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(boolean success) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(success ? 1 : 0);
                    // With flags 0 the call waits for the reply, so readException can rethrow
                    // whatever the receiving side threw.
                    remote.transact(TRANSACTION_onResult, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Binder interface of FFmpegCommandService with two calls, getPid and startCommand. Proxy writes
 * the descriptor token and the arguments into a Parcel and transacts. Stub.onTransact reads them
 * back in the same order, calls the service's implementation and writes the result into the reply.
 * The callback crosses as a strong binder and becomes an IFFmpegCallback again on the service
 * side, so the outcome can be sent back later across processes.
 */
package com.lemon.faceu.common.ffmpeg;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * FFmpegCommandService's binder: its process id, and one FFmpeg command at a time, answered
 * through the callback. startCommand returns false when the service refuses the command.
 */
public interface IFFmpegService extends IInterface {

    int getPid() throws RemoteException;

    boolean startCommand(String command, IFFmpegCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IFFmpegService {
        static final String DESCRIPTOR = "com.lemon.faceu.common.ffmpeg.IFFmpegService";
        static final int TRANSACTION_getPid = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Codes count up from FIRST_CALL_TRANSACTION, and both sides must number them the same
         * way, or a call reaches the wrong method.
         */
        static final int TRANSACTION_startCommand = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFFmpegService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Within the same process the service object itself is returned, and calls skip
            // parceling.
            if (local instanceof IFFmpegService) {
                return (IFFmpegService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getPid:
                    data.enforceInterface(DESCRIPTOR);
                    int pid = getPid();
                    // writeNoException must come before the result, because Proxy reads the
                    // exception header first and then the int.
                    reply.writeNoException();
                    reply.writeInt(pid);
                    return true;
                case TRANSACTION_startCommand:
                    data.enforceInterface(DESCRIPTOR);
                    // The arguments are read in the order Proxy.startCommand wrote them: the
                    // command string, then the callback binder.
                    String command = data.readString();
                    // A null binder gives a null callback, because asInterface returns null for
                    // null.
                    IFFmpegCallback callback = IFFmpegCallback.Stub.asInterface(data.readStrongBinder());
                    boolean started = startCommand(command, callback);
                    reply.writeNoException();
                    reply.writeInt(started ? 1 : 0);
                    return true;
            }
            // Any other code is left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IFFmpegService {
            final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getPid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getPid, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startCommand(String command, IFFmpegCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(command);
                    // A null callback is sent as a null binder instead of failing on asBinder.
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    remote.transact(TRANSACTION_startCommand, data, reply, 0);
                    reply.readException();
                    // A nonzero reply means the service accepted the command; the command's own
                    // outcome arrives later through the callback.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

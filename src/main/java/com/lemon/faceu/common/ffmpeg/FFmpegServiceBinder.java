/*
 * Runs one command string in FFmpegCommandService over a bound AIDL interface and reports its
 * result as a single Boolean on the main thread. The background task binds the service; on
 * connection it records the service's process id and starts the command with a callback. That
 * callback emits the result before unbinding and killing that process. A failed start or a dead
 * binder marks the connection for rebinding, which happens in onServiceDisconnected; disposing
 * clears the mark, unbinds and kills the process.
 */
package com.lemon.faceu.common.ffmpeg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.ObservableTask;

public class FFmpegServiceBinder {
    public static io.reactivex.Observable<Boolean> bindCommandService(final String command) {
        // These one-element arrays hold state shared by the callback, the connection and the
        // dispose action.
        final boolean[] shouldRebind = {false};
        final ServiceConnection[] conn = {null};
        final int[] servicePid = {-1};

        return ObservableTask.toObservable(new ObservableTask<Boolean>() {
            @Override
            public void doInBackground() {

                final Intent intent = new Intent(AppContext.getInstance().getContext(), FFmpegCommandService.class);
                intent.setAction(IFFmpegService.class.getName());
                final IFFmpegCallback.Stub commandCompletionCallback = new IFFmpegCallback.Stub() {
                    @Override
                    public void onResult(boolean success) throws RemoteException {
                        onNext(success);
                        unbindService(conn[0]);
                        conn[0] = null;

                        killProcess(servicePid[0]);
                        servicePid[0] = -1;
                    }
                };

                conn[0] = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        servicePid[0] = -1;
                        IFFmpegService ffmpegService = IFFmpegService.Stub.asInterface(service);

                        try {
                            servicePid[0] = ffmpegService.getPid();
                            // A false return kills the service process and sets the rebind flag,
                            // so the disconnect that follows binds again and retries the command.
                            boolean success = ffmpegService.startCommand(command, commandCompletionCallback);
                            if (!success) {
                                killProcess(servicePid[0]);
                                servicePid[0] = -1;
                                shouldRebind[0] = true;
                            }
                        } catch (DeadObjectException e) {
                            shouldRebind[0] = true;
                        } catch (RemoteException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        servicePid[0] = -1;
                        unbindService(conn[0]);
                        conn[0] = null;

                        // Rebinding reuses this same connection object. Without the flag, losing
                        // the service emits false.
                        if (shouldRebind[0]) {
                            conn[0] = this;
                            AppContext.getInstance().getContext().bindService(intent, conn[0], Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
                        } else {
                            onNext(false);
                        }
                    }
                };

                AppContext.getInstance().getContext().bindService(intent, conn[0], Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
            }
        }).doOnDispose(new io.reactivex.functions.Action() {
            @Override
            public void run() {
                // Cleared first so that a later disconnect does not rebind.
                shouldRebind[0] = false;
                unbindService(conn[0]);
                killProcess(servicePid[0]);
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private static void killProcess(int pid) {
        // -1 means no known pid. Kill failures are only logged.
        if (pid != -1) {
            try {
                android.os.Process.killProcess(pid);
            } catch (Exception ex) {
                Log.e("ffmpeg", "failed to kill service:" + pid, ex);
            }
        }
    }

    private static void unbindService(ServiceConnection conn) {
        if (conn != null) {
            try {
                AppContext.getInstance().getContext().unbindService(conn);
            } catch (Exception ex) {
                Log.e("ffmpeg", "failed to unbind service", ex);
            }
        }
    }
}

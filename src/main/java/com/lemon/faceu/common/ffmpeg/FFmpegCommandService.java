/*
 * Serves a binder whose startCommand returns at once, true when the command was started and false
 * when one still runs, while the command itself runs on a new thread. That thread reports success,
 * meaning an exit code of 0, through the client's IFFmpegCallback.
 */
package com.lemon.faceu.common.ffmpeg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.lemon.faceu.sdk.utils.FuFFmpeg;
import com.lemon.faceu.sdk.utils.Logger;

/**
 * Runs FFmpeg command lines in a process of its own (FFmpegServiceBinder kills it after each
 * result), one at a time: a command that comes while another runs is refused.
 */
public class FFmpegCommandService extends Service {
    private static final String TAG = "FFmpegCommandService";

    /**
     * Read and written only under the service's lock, so the check and set in startCommand happen
     * as one step and two callers cannot both start.
     */
    boolean running;

    final IFFmpegService.Stub binder = new IFFmpegService.Stub() {
        @Override
        public int getPid() {
            return Process.myPid();
        }

        @Override
        public boolean startCommand(final String command, final IFFmpegCallback callback) {
            synchronized (FFmpegCommandService.this) {
                if (running) {
                    return false;
                }
                running = true;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int exitCode = FuFFmpeg.runCommand(command);
                    Logger.i(TAG, "command finished, exit code: %d, command: %s", exitCode, command);
                    // Cleared before the callback, so a client may start its next command from
                    // inside onResult.
                    synchronized (FFmpegCommandService.this) {
                        running = false;
                    }
                    try {
                        callback.onResult(exitCode == 0);
                    } catch (RemoteException e) {
                        Logger.e(TAG, "can't report the result: " + e.getMessage());
                    }
                }
            }, "ffmpeg_command").start();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

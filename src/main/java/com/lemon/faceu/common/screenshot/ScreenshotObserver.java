package com.lemon.faceu.common.screenshot;

import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Watches one screenshot directory while started; each new file written there is a shot, told to
 * the listener on the main thread.
 */
public class ScreenshotObserver {
    /**
     * The directories screenshots are saved to, in the order they are looked for.
     */
    public static final String[] screenshotDirs = new String[]{
            Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_PICTURES
                    + File.separator + "Screenshots",
            Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_DCIM
                    + File.separator + "Screenshots",
    };

    public interface ScreenshotListener {
        void onShot();
    }

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final FileObserver fileObserver;
    ScreenshotListener listener;

    public ScreenshotObserver(String dir) {
        // CLOSE_WRITE fires when a file written in the directory is closed, so a shot is told once
        // fully written. Each rewrite tells again.
        fileObserver = new FileObserver(dir, FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String path) {
                // Events about the watched directory itself come without a path.
                if (null == path) {
                    return;
                }
                // onEvent runs on the FileObserver's own thread; posting moves onShot to the main
                // thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read when the post runs, so one cleared in between is
                        // not called.
                        if (null != listener) {
                            listener.onShot();
                        }
                    }
                });
            }
        };
    }

    public void setScreenshotListener(ScreenshotListener listener) {
        this.listener = listener;
    }

    public void start() {
        // This object holds the FileObserver; one that gets garbage collected stops watching.
        fileObserver.startWatching();
    }

    public void stop() {
        fileObserver.stopWatching();
    }
}

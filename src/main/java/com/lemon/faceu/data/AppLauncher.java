package com.lemon.faceu.data;

import com.lemon.faceu.common.lifecycle.AppContext;

/**
 * Starts the parts of the app that can wait until the camera is up, once per process: the app
 * core that FuApplication made (message extensions, event listeners, daily timer), registered with
 * AppContext so it follows the account.
 */
public class AppLauncher {
    static AppLauncher instance;
    boolean started;

    public static synchronized AppLauncher getInstance() {
        if (instance == null) {
            instance = new AppLauncher();
        }
        return instance;
    }

    public synchronized void startDelayedInit() {
        if (started) {
            return;
        }
        started = true;
        AppContext.getInstance().registerSubCore("subcoreapp",
                AppCoreManager.getInstance() != null ? AppCoreManager.getInstance() : new AppCoreManager());
    }
}

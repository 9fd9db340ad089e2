package com.lemon.faceu.data;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.hot.event.HotConfigEvent;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.web.controller.WebController;
import com.lemon.faceu.web.event.WebConfigEvent;

/**
 * Starts the parts of the app that can wait until the camera is up, once per process: the app
 * core that FuApplication made (message extensions, event listeners, daily timer), registered with
 * AppContext so it follows the account, and the camera's web entry, which the app config's hot
 * entry (flag, picture, page url) configures.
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
        // started is set before anything starts, so a failure part way through is not retried by a
        // later call.
        if (started) {
            return;
        }
        started = true;
        new WebController().init();
        EventPool.getInstance().addListener("HotConfigEvent", new EventListener() {
            @Override
            public boolean onEvent(BaseEvent event) {
                HotConfigEvent hot = (HotConfigEvent) event;
                // The hot entry's flag, picture and url go on to the web entry; the two fields it
                // does not have stay null.
                EventPool.getInstance().publish(new WebConfigEvent(hot.hotFlag, hot.hotPic, null, null, hot.hotUrl));
                return false;
            }
        });
        // Reuses the AppCoreManager that FuApplication.onCreate made, so it is registered rather
        // than built twice.
        AppContext.getInstance().registerSubCore("subcoreapp",
                AppCoreManager.getInstance() != null ? AppCoreManager.getInstance() : new AppCoreManager());
    }
}

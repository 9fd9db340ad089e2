package com.lemon.faceu.data;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.plugin.PluginLifecycle;
import com.lemon.faceuoversea.R;

/**
 * The manifest's application: keeps itself for the static getters and sets the app core going.
 */
public class FuApplication extends Application {

    private static FuApplication sInstance;

    public static FuApplication getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        // Throws until onCreate has set sInstance.
        return sInstance.getApplicationContext();
    }

    private static Tracker sTracker;

    /**
     * The app's Google Analytics tracker, made on first use.
     */
    public static synchronized Tracker getTracker() {
        if (null == sTracker) {
            // Made once, under the class lock, from the application context.
            sTracker = GoogleAnalytics.getInstance(getContext()).newTracker(getContext().getString(R.string.ga_tracking_id));
        }
        return sTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // msgpack reads and writes through reflection: no classes can be generated at run time here
        System.setProperty("msgpack.dynamic-codegen.enabled", "false");
        // Set before the cores and plugins start, so getInstance and getContext already answer
        // while they initialize.
        sInstance = this;
        com.lemon.faceu.sdk.f.AppContext.initialize(this);
        // The app core: common database and config, and the last login's account when one is kept.
        AppContext.initialize(this);
        // The app's plugins, each loaded once: QR scanner, APM reporter, sharing, paying.
        for (PluginLifecycle plugin : new PluginLifecycle[] {new com.lemon.faceu.plugin.scanner.Plugin(),
                new com.lemon.faceu.plugin.tingyun.Plugin(), new com.lemon.faceu.plugin.externalshare.Plugin(),
                new com.lemon.faceu.plugin.pay.Plugin()}) {
            plugin.init();
        }
        com.lemon.faceu.common.messaging.LocalMessageStore.install();
        // The working folders that the app writes into without making them.
        for (String dir : new String[] {PathConfig.volatileCachePath, PathConfig.tmpPath, PathConfig.thumbPhotoPath,
                PathConfig.SHARE_IMAGE_DIR, PathConfig.logsPath}) {
            StringUtils.makeDirs(dir);
        }
        // Once a process (a host that starts the application again in one process keeps the first
        // start's): usage reports with their database, session and upload timer, and the app core
        // (AppCoreManager), whose sign-in entry for a screen that needs an account while nobody is
        // signed in is there before any screen opens; it follows the account once the camera has
        // started it (AppLauncher).
        if (StatisticsManager.peekInstance() == null) {
            StatisticsManager.getInstance().onCreate();
        }
        if (AppCoreManager.getInstance() == null) {
            new AppCoreManager();
        }
    }
}

package com.lemon.faceu.data;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lemon.faceu.common.lifecycle.AppContext;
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
        return sInstance.getApplicationContext();
    }

    private static Tracker sTracker;

    /**
     * The app's Google Analytics tracker, made on first use.
     */
    public static synchronized Tracker getTracker() {
        if (null == sTracker) {
            sTracker = GoogleAnalytics.getInstance(getContext()).newTracker(getContext().getString(R.string.ga_tracking_id));
        }
        return sTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // msgpack reads and writes through reflection: no classes can be generated at run time here
        System.setProperty("msgpack.dynamic-codegen.enabled", "false");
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
    }
}

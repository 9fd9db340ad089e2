package com.lemon.faceu.data;

import android.app.Application;
import android.content.Context;

import com.lemon.faceu.common.lifecycle.AppContext;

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

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        com.lemon.faceu.sdk.f.AppContext.initialize(this);
        // The app core: common database and config, and the last login's account when one is kept.
        AppContext.initialize(this);
    }
}

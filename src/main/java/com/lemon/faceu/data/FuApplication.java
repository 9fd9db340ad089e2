package com.lemon.faceu.data;

import android.app.Application;
import android.content.Context;

import com.lemon.faceu.sdk.f.AppContext;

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
        AppContext.initialize(this);
    }
}

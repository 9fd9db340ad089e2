package com.lemon.faceu.data;

import com.lemon.faceu.common.download.LocalApiServer;

/**
 * The app on a test device where the assist app is installed (Robolectric runs this in place of
 * FuApplication): its provider names the server stand-in before the app starts.
 */
public class TestFuApplication extends FuApplication {
    @Override
    public void onCreate() {
        // Before super.onCreate, so the app's start already finds the provider.
        LocalApiServer.registerAssistProvider();
        super.onCreate();
    }
}

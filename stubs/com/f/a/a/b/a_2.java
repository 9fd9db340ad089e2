// Stand-in for the A/B-test settings store of the Toutiao usage-report SDK (AppLog), under its
// shrunk name com.f.a.a.b.a_2. The files also read it as com.abtest.config.store.local.AbSettings
// .getInteger and com.feature.core.config.store.SettingsStore.getInteger: one store, so those
// callers are pointed at w. The SDK kept the settings its server gave this device; this stand-in
// reads them from the app's SharedPreferences file "ab_settings", opened on the context the SDK is
// started with (b_2.a). A key that is not there, or no context yet, gives the default.
package com.f.a.a.b;

import android.content.Context;
import android.content.SharedPreferences;

public class a_2 {
    public static final String PREFS_NAME = "ab_settings";
    private static volatile Context context;

    static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    /** The key's value, else the default given. */
    public static Integer w(String key, Integer defaultValue) {
        Context ctx = context;
        if (ctx == null) {
            return defaultValue;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.contains(key) ? Integer.valueOf(prefs.getInt(key, 0)) : defaultValue;
    }
}

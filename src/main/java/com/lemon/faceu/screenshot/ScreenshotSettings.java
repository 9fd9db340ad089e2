package com.lemon.faceu.screenshot;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags of the call screenshot: whether the first-screenshot toast was shown, whether the
 * screenshot prompt may still show, and whether screenshots may be shared.
 */
public class ScreenshotSettings {
    static final String PREFS_NAME = "screenshot_settings";

    /**
     * Private to the app; every flag reads true until it is set.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isFirstScreenshot(Context context) {
        // The key strings are the stored names; renaming one drops the value saved under it.
        return prefs(context).getBoolean("first_screenshot", true);
    }

    public static void setFirstScreenshot(Context context, boolean first) {
        // apply writes in the background, but the next read already sees the new value.
        prefs(context).edit().putBoolean("first_screenshot", first).apply();
    }

    public static boolean shouldShowPrompt(Context context) {
        return prefs(context).getBoolean("show_prompt", true);
    }

    public static void setShowPrompt(Context context, boolean show) {
        prefs(context).edit().putBoolean("show_prompt", show).apply();
    }

    public static boolean isShareEnabled(Context context) {
        return prefs(context).getBoolean("share_enabled", true);
    }
}

package com.lemon.faceu.keepalive;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the keep-alive side leaves for the app: the red point (badge) it shows on the launcher, its
 * count and type, and the server's switch that stops syncing in the background. Kept in the app's
 * preferences, so a later start reads what the last one saved.
 */
public class KeepAliveManager {

    static final String PREFS = "keep_alive";
    static final String KEY_RED_POINT_COUNT = "red_point_count";
    static final String KEY_RED_POINT_TYPE = "red_point_type";
    static final String KEY_CLOSE_SYNC_BACKGROUND = "close_sync_background";

    /**
     * All keep-alive keys share the one private "keep_alive" preference file.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The number on the red point, 0 when none shows. */
    public static int getRedPointCount(Context context) {
        return prefs(context).getInt(KEY_RED_POINT_COUNT, 0);
    }

    /** The kind of notice the red point stands for, "" when none shows. */
    public static String getRedPointType(Context context) {
        return prefs(context).getString(KEY_RED_POINT_TYPE, "");
    }

    /** The server's closeSyncBackground: 1 stops the background sync. */
    public static void saveCloseSyncBackground(Context context, int closeSyncBackground) {
        // apply() writes to disk in the background, but reads in this process see the new value at
        // once.
        prefs(context).edit().putInt(KEY_CLOSE_SYNC_BACKGROUND, closeSyncBackground).apply();
    }
}

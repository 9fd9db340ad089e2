/*
 * Keeps one counter per kind and version: recordVideo("x") adds one to key "video_x", and
 * getCount("video", "x") reads that same key, which is 0 until the first record.
 */
package com.lemon.faceu.common.data;

import android.content.SharedPreferences;

import com.lemon.faceu.common.lifecycle.AppContext;

/**
 * Counts the videos and pictures taken with each app version, kept in the app's preferences.
 */
public class UsageRecorder {
    static final String PREFS = "usage_recorder";

    public static void recordVideo(String appVersion) {
        add("video_" + appVersion);
    }

    public static void recordPicture(String appVersion) {
        add("picture_" + appVersion);
    }

    public static int getCount(String kind, String appVersion) {
        return prefs().getInt(kind + "_" + appVersion, 0);
    }

    /**
     * The read and the write happen under the class lock, so two records at once cannot both read
     * the same count and lose one.
     */
    static synchronized void add(String key) {
        SharedPreferences prefs = prefs();
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    static SharedPreferences prefs() {
        return AppContext.getInstance().getContext().getSharedPreferences(PREFS, 0);
    }
}

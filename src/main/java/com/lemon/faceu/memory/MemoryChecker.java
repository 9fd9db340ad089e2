/*
 * Asks ActivityManager for memory info and returns its lowMemory flag, so the system's own
 * low-memory threshold decides the answer.
 */
package com.lemon.faceu.memory;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Tells whether the system reports the device as low on memory.
 */
public class MemoryChecker {

    public static boolean isLowMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no ActivityManager, the device counts as not low on memory.
        if (activityManager == null) {
            return false;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }
}

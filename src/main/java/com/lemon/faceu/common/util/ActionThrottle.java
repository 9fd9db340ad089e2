/*
 * Throttles repeated actions with one static timestamp shared by every caller: a call coming more
 * than the interval after the last accepted one records the time and returns false, and any sooner
 * call returns true.
 */
package com.lemon.faceu.common.util;

import android.os.SystemClock;

public class ActionThrottle {

    // 两次操作之间的最小时间间隔
    private static long minIntervalMs = 800L;
    private static long lastTimestamp = 0L;


    public static boolean isWithinInterval(long intervalMs) {
        long curTimestamp = SystemClock.elapsedRealtime();
        // A gap exactly equal to intervalMs still counts as within the interval.
        if (curTimestamp - lastTimestamp > intervalMs) {
            lastTimestamp = curTimestamp;
            return false;
        } else {
            if (curTimestamp - lastTimestamp < 0) {
                lastTimestamp = 0;
                return true;
            }
            return true;
        }
    }

    public static boolean isWithinDefaultInterval() {
        return isWithinInterval(minIntervalMs);
    }
}

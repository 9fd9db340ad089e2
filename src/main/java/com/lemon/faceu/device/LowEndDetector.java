/*
 * Decides whether the device counts as low end and caches the answer per account uid. A changed
 * uid clears the cache. The answer is true only when the value under low_end_optimize (default 0)
 * is 2 and DevicePerformance.isWeakGpu agrees. A null context returns false and leaves the cache
 * untouched.
 */
package com.lemon.faceu.device;

import android.content.Context;

import com.lemon.faceu.common.device.DevicePerformance;
import com.lemon.faceu.common.lifecycle.AppContext;

public class LowEndDetector {
    private static Boolean lowEndCache;
    private static String cachedUid = null;

    public static boolean isLowEndDevice(Context context) {
        if (context != null) {
            if (cachedUid == null) {
                cachedUid = AppContext.getInstance().getAccount().getUid();
                lowEndCache = null;
            } else if (!cachedUid.equals(AppContext.getInstance().getAccount().getUid())) {
                cachedUid = AppContext.getInstance().getAccount().getUid();
                lowEndCache = null;
            }
            if (lowEndCache == null) {
                lowEndCache = 2 == com.f.a.a.b.a_2.w("low_end_optimize", 0).intValue()
                        && DevicePerformance.isWeakGpu(context);
            }
            return lowEndCache.booleanValue();
        }
        return false;
    }
}

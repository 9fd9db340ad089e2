/*
 * Classifies the device GPU as weak, or as a Mali-4xx/T4xx part, caching each answer in static
 * fields for the process. The weak check uses the renderer and ALU/throughput figure from
 * DeviceInfo. The Mali check parses a renderer string from GpuInfoUtils or from a live GL10
 * context, whichever fills the cache first. Failures and unrecognised GPUs return false without
 * caching, so later calls try again.
 */
package com.lemon.faceu.common.device;

import android.content.Context;
import android.text.TextUtils;

import com.lemon.faceu.common.device.gpu.GpuInfoUtils;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

public class DevicePerformance {
    /**
     * Null means not decided yet.
     */
    private static Boolean weakGpuCache = null;
    private static Boolean maliT4Cache = null;

    public static boolean isWeakGpu(Context context) {
        if (weakGpuCache == null) {
            if (context == null) {
                return false;
            }
            
            try {
                GpuInfo gpuInfo = DeviceInfo.getGpuInfo(context);
                Logger.e("DevicePerformance", "device gpu info: " + gpuInfo);
                
                String gpuRenderer = gpuInfo.renderer;
                if (TextUtils.isEmpty(gpuRenderer)) {
                    return false;
                }
                
                gpuRenderer = gpuRenderer.toLowerCase();
                
                // Below these values a Mali or Adreno GPU counts as weak; other GPUs are not cached
                if (gpuRenderer.contains("mali") && gpuInfo.alusOrThroughput > 0) {
                    // Example: a Mali value of 4.0 caches true, while 6.0 caches false.
                    weakGpuCache = gpuInfo.alusOrThroughput < 5.2f;
                } else if (gpuRenderer.contains("adreno") && gpuInfo.alusOrThroughput > 0) {
                    weakGpuCache = gpuInfo.alusOrThroughput < 48;
                } else {
                    return false;
                }
                
            } catch (Throwable e) {
                return false;
            }
        }
        
        return weakGpuCache;
    }

    public static boolean isMaliT4Gpu() {
        if (maliT4Cache == null) {
            try {
                String[] glInfo = GpuInfoUtils.queryGlStrings();
                // Index 2 is treated as the renderer. A null array or an empty entry leaves the
                // cache null.
                if (glInfo != null && !TextUtils.isEmpty(glInfo[2])) {
                    maliT4Cache = matchesMaliT4(glInfo[2]);
                }
            } catch (Throwable e) {
                Logger.e("DevicePerformance", "get gpu info error", e);
            }
        }
        return maliT4Cache != null && maliT4Cache;
    }

    public static void detectGpuFromGl(GL10 gl) {
        // Only fills an empty cache, so an earlier result from isMaliT4Gpu is kept.
        if (maliT4Cache == null && gl != null) {
            String renderer = gl.glGetString(GL10.GL_RENDERER);
            if (!TextUtils.isEmpty(renderer)) {
                maliT4Cache = matchesMaliT4(renderer);
            }
        }
    }

    // Matches Mali-4xx and Mali-T4xx renderers
    private static boolean matchesMaliT4(String renderer) {
        renderer = renderer.toLowerCase();
        // The match can be anywhere in the string, so "arm mali-450 mp" matches but "mali-t628"
        // does not.
        return Pattern.compile("mali-t?4\\d+").matcher(renderer).find();
    }
}

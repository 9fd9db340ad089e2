package com.lemon.faceu.common.device;

import android.content.Context;

import java.util.Locale;

/**
 * What the app tells servers and reports about the device.
 */
public class DeviceInfo {

    private static GpuInfo gpuInfo;

    /**
     * The GPU is read once (it takes a GL context) and kept for the process.
     */
    public static synchronized GpuInfo getGpuInfo(Context context) {
        if (gpuInfo == null) {
            gpuInfo = new GpuInfo(context);
        }
        return gpuInfo;
    }

    /** Language of the device's locale, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Region of the device's locale, e.g. "US". */
    public static String getLocale() {
        return Locale.getDefault().getCountry();
    }
}

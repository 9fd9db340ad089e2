package com.lemon.faceu.common.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.lemon.faceu.common.lifecycle.AppContext;

import java.util.Locale;
import java.util.UUID;

/**
 * What the app tells servers and reports about the device.
 */
public class DeviceInfo {

    private static GpuInfo gpuInfo;
    private static String deviceId;

    /**
     * The device's id as servers know it: Android's id of the device for this app, or, where
     * there is none (or the one many old devices share), a random id kept in the app's
     * preferences, so it stays the same across starts.
     */
    public static synchronized String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        }
        Context context = AppContext.getInstance().getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id) || "9774d56d682e549c".equals(id)) {
            SharedPreferences prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
            id = prefs.getString("device_id", null);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_id", id).apply();
            }
        }
        deviceId = id;
        return deviceId;
    }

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

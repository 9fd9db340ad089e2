package com.lemon.faceu.service;

import android.content.pm.PackageManager;

import com.lemon.faceu.common.lifecycle.AppContext;

/**
 * The saved video as live wallpaper: only whether the device can show live wallpapers is asked.
 */
public class VideoLiveWallpagerService {
    public static boolean isSupported() {
        return AppContext.getInstance().getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER);
    }
}

package com.lemon.faceu.service;

import android.content.pm.PackageManager;

import com.lemon.faceu.common.lifecycle.AppContext;

/**
 * The live wallpaper of a saved video. The screens that save a video ask isSupported() before they
 * show the guide to set it as the wallpaper.
 */
public class VideoLiveWallpagerService {

    /** Whether this device can show live wallpapers at all. */
    public static boolean isSupported() {
        // This is false on devices without the live wallpaper feature, and then the wallpaper
        // guide is not shown.
        return AppContext.getInstance().getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER);
    }
}

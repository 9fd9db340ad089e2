package com.lemon.faceu.gallery.cache;

import android.content.Context;

import com.lemon.faceu.common.lifecycle.AppContext;

/**
 * The context the gallery works with: the application's.
 */
public class GalleryContext {

    /**
     * The application context, which outlives any single activity.
     */
    public static Context getContext() {
        return AppContext.getInstance().getContext();
    }
}

/*
 * Holds the absolute files directory path of GalleryContext's context, computed once at class
 * initialization.
 */
package com.lemon.faceu.gallery;

import com.lemon.faceu.gallery.cache.GalleryContext;

public final class GalleryPaths {
    public static final String filesDirPath = GalleryContext.getContext().getFilesDir().getAbsolutePath();
}

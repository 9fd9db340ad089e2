/*
 * Hears a source's media items; the media-store source passes the very list it returns.
 */
package com.lemon.faceu.gallery.cache;

import com.lemon.faceu.gallery.cache.MediaModel.MediaItem;

import java.util.ArrayList;

public interface MediaCallback {
    void onResult(ArrayList<MediaItem> items);
}

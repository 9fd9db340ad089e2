/*
 * Hears a source's albums; the media-store source always passes finished as true.
 */
package com.lemon.faceu.gallery.cache;

import com.lemon.faceu.gallery.cache.MediaModel.Album;

import java.util.ArrayList;

public interface AlbumCallback {
    void onResult(ArrayList<Album> albums, boolean finished);
}

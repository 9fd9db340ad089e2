package com.lemon.faceu.gallery.cache;

import com.lemon.faceu.gallery.cache.MediaModel.Album;
import com.lemon.faceu.gallery.cache.MediaModel.MediaItem;

import java.util.ArrayList;

/**
 * A source of albums and media. The results are returned and also handed to the callback when
 * one is given.
 */
public interface GalleryCallbacks {
    ArrayList<Album> queryAlbums(AlbumCallback cb);

    /**
     * The result is both returned and handed to cb when cb is given.
     */
    ArrayList<MediaItem> queryMedia(String album, int type, MediaCallback cb);

    void removeMedia(MediaItem item);

    /**
     * Hears the media of the queried folder, and of items taken out of it.
     */
    interface OnMediaChangedListener {
        void onQueryMediaFinished(String folderName, ArrayList<MediaItem> items);

        void onMediaRemoved(String folderName, MediaItem item);
    }

    /**
     * Hears the list of folders.
     */
    interface FolderDataListener {
        void onFoldersUpdated(ArrayList<Album> folders);
    }

    /**
     * Hears a folder whose cover item changed.
     */
    interface FolderChangeListener {
        /**
         * Does nothing by default, so implementers override it only if they need it.
         */
        default void onFolderItemUpdated(String folderName, MediaItem mediaItem) {
        }
    }
}

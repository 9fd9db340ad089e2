/*
 * Serves the system media store as a GalleryCallbacks, reading the picture and/or video tables
 * through the application's content resolver and turning each row into a MediaItem. Albums come
 * from grouping all rows by bucket name, counting them and keeping the newest item as cover. The
 * media of one album is read by bucket name and sorted newest first. Removal deletes the row whose
 * file path matches, in the table of the item's type.
 */
package com.lemon.faceu.gallery.cache;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.gallery.cache.MediaModel.Album;
import com.lemon.faceu.gallery.cache.MediaModel.MediaItem;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Builds the per-type source of MediaQueryCache: the system's media store, pictures and/or videos
 * by the type mask (1 pictures, 2 videos), one album per folder (bucket).
 */
public class MediaQueryFactory {

    /**
     * mediaType is the mask queryAlbums lists; queryMedia takes its mask from the caller instead.
     */
    public static GalleryCallbacks createSource(int mediaType) {
        return new MediaStoreSource(mediaType);
    }

    static class MediaStoreSource implements GalleryCallbacks {
        private static final String TAG = "MediaStoreSource";
        /**
         * The readers fetch by index: 0 id, 1 file path, 2 bucket name, 3 modified time, so this
         * order must stay.
         */
        private static final String[] PROJECTION = new String[]{
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED};

        private final int mediaType;

        MediaStoreSource(int mediaType) {
            this.mediaType = mediaType;
        }

        private ArrayList<MediaItem> query(String album, int type) {
            ArrayList<MediaItem> items = new ArrayList<>();
            // Mask 3 reads both tables into one list, pictures first; a mask with neither bit
            // yields an empty list.
            if ((type & 1) != 0) {
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1, album, items);
            }
            if ((type & 2) != 0) {
                query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2, album, items);
            }
            return items;
        }

        private void query(Uri uri, int type, String album, ArrayList<MediaItem> out) {
            ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
            // A null album reads the whole table; any non-null name, even "", filters on the
            // bucket name.
            String selection = album == null ? null : MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=?";
            String[] args = album == null ? null : new String[]{album};
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, PROJECTION, selection, args, null);
                while (cursor != null && cursor.moveToNext()) {
                    MediaItem item = MediaItem.create(type, cursor.getLong(0), cursor.getString(1), null);
                    // DATE_MODIFIED is in seconds; 1500 becomes 1,500,000 milliseconds.
                    item.lastModified = cursor.getLong(3) * 1000;
                    // The bucket name rides in thumbPath for queryAlbums; both callers set it back
                    // to null before handing items out.
                    item.thumbPath = cursor.getString(2);
                    out.add(item);
                }
            } catch (Exception e) {
                // Rows read before a failure stay in out, so callers get a partial or empty list
                // instead of an exception.
                Logger.e(TAG, "query failed: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        public ArrayList<Album> queryAlbums(AlbumCallback cb) {
            // thumbPath carries the bucket name while grouping.
            HashMap<String, Album> albums = new HashMap<>();
            for (MediaItem item : query(null, mediaType)) {
                // Rows with a null bucket name are grouped under "".
                String name = StringUtils.nullToEmpty(item.thumbPath);
                item.thumbPath = null;
                Album album = albums.get(name);
                if (album == null) {
                    album = new Album(name, 0);
                    albums.put(name, album);
                }
                album.count++;
                // compareTo orders by lastModified, then mediaId, so the newest item becomes the
                // cover; of times 100 and 200, the item at 200 wins.
                if (album.getMediaItem() == null || album.getMediaItem().compareTo(item) < 0) {
                    album.setMediaItem(item);
                }
            }
            // HashMap order is not fixed, so albums come back in no set order.
            ArrayList<Album> result = new ArrayList<>(albums.values());
            if (cb != null) {
                cb.onResult(result, true);
            }
            return result;
        }

        @Override
        public ArrayList<MediaItem> queryMedia(String album, int type, MediaCallback cb) {
            // A null album becomes "", so this always filters by bucket name and never reads the
            // whole table.
            ArrayList<MediaItem> items = query(StringUtils.nullToEmpty(album), type);
            for (MediaItem item : items) {
                item.thumbPath = null;
            }
            // Reversing compareTo puts the newest first, and on equal times the higher mediaId
            // first.
            Collections.sort(items, Collections.reverseOrder());
            if (cb != null) {
                cb.onResult(items);
            }
            return items;
        }

        @Override
        public void removeMedia(MediaItem item) {
            if (item == null || StringUtils.isEmpty(item.getPath())) {
                return;
            }
            // Any type but 2 is treated as a picture.
            Uri uri = item.getType() == 2 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            try {
                // Only rows whose DATA equals the path exactly are deleted; a failure is logged,
                // not thrown.
                AppContext.getInstance().getContext().getContentResolver()
                        .delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{item.getPath()});
            } catch (Exception e) {
                Logger.e(TAG, "remove failed: " + e.getMessage());
            }
        }
    }
}

package com.lemon.faceu.common.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.image.DiskCache;

/**
 * Decoded bitmaps kept in memory (AppContext.getCache()), keyed by where they came from: the
 * url or path, the disk store they were read from and the size they were fitted to. Holds an
 * eighth of the heap; the least recently used go first.
 */
public class BitmapCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapCache(int maxBytes) {
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts bytes, so the limit given to the constructor is in bytes.
                return value.getByteCount();
            }
        };
    }

    public BitmapCache() {
        // An eighth of the max heap, kept within int: a 256 MB heap gives 32 MB.
        this((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
    }

    /** null when nothing (or only a recycled bitmap) is kept for the key. */
    public Bitmap get(String url, DiskCache store, LoadParams.ImageSize size) {
        if (url == null) {
            return null;
        }
        String key = key(url, store, size);
        Bitmap bitmap = cache.get(key);
        // A bitmap recycled elsewhere is dropped, so callers never get one back.
        if (bitmap != null && bitmap.isRecycled()) {
            cache.remove(key);
            return null;
        }
        return bitmap;
    }

    public void put(String url, DiskCache store, LoadParams.ImageSize size, Bitmap bitmap) {
        // A null url or bitmap is not kept.
        if (url == null || bitmap == null) {
            return;
        }
        cache.put(key(url, store, size), bitmap);
    }

    public void clear() {
        cache.evictAll();
    }

    public Context getContext() {
        return AppContext.getInstance().getContext();
    }

    /**
     * Example: a VideoTarget of 96x96 with kind 1 gives "u|dir|VideoTarget96x96k1". The class name
     * keeps sizes of different kinds apart; no store leaves the middle empty.
     */
    static String key(String url, DiskCache store, LoadParams.ImageSize size) {
        StringBuilder sb = new StringBuilder(url);
        sb.append('|').append(store == null ? "" : store.getCacheDir());
        if (size != null) {
            sb.append('|').append(size.getClass().getSimpleName()).append(size.width).append('x').append(size.height);
            if (size instanceof LoadParams.VideoTarget) {
                sb.append('k').append(((LoadParams.VideoTarget) size).kind);
            }
        }
        return sb.toString();
    }
}

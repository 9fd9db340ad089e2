/*
 * Caches bitmaps in two tiers that are not linked: an LruCache in memory holding up to maxCount
 * entries by key, and JPEG files on disk named by the md5 of the key. put fills only memory,
 * putToDisk writes only disk, and getFromDisk decodes a file without keeping it in memory, so
 * callers move bitmaps between the tiers themselves.
 */
package com.lemon.faceu.gallery.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps kept in memory (the most recent maxCount, by key) and on disk (one file a key, in dir).
 */
public class BitmapDiskCache {
    private final int maxCount;
    private final File dir;
    private final LruCache<String, Bitmap> memory;

    public BitmapDiskCache(int maxCount, String dir) {
        this.maxCount = maxCount;
        this.dir = new File(dir);
        // LruCache counts one unit per entry by default, so maxCount bounds how many bitmaps are
        // kept, not their bytes.
        this.memory = new LruCache<>(maxCount);
    }

    public Bitmap getBitmap(String key) {
        return StringUtils.isEmpty(key) ? null : memory.get(key);
    }

    /**
     * flags tell how the bitmap was decoded; the memory cache keeps only the bitmap.
     */
    public void put(String key, Bitmap bitmap, int flags) {
        if (!StringUtils.isEmpty(key) && bitmap != null) {
            memory.put(key, bitmap);
        }
    }

    private File fileOf(String key) {
        // The same key always hashes to the same name, so getFromDisk finds what putToDisk wrote.
        return new File(dir, CommonUtils.md5(key));
    }

    public Bitmap getFromDisk(String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        File file = fileOf(key);
        return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public void putToDisk(String key, Bitmap bitmap) {
        if (StringUtils.isEmpty(key) || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileOf(key));
            // JPEG at quality 90 drops any transparency, and an existing file for the key is
            // overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Logger.e("BitmapDiskCache", "write failed: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Keeps the most recent half in memory.
     */
    public void trimMemory() {
        // For maxCount 5 this trims to 2 entries; the floor of 1 keeps maxCount 1 from trimming to
        // 0.
        memory.trimToSize(Math.max(1, maxCount / 2));
    }

    public void release() {
        memory.evictAll();
    }
}

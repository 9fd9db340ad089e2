package com.lemon.faceu.openglfilter.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lemon.faceu.sdk.utils.ValueHolders;

import java.util.Map;

/**
 * Decodes the frames of a sequence into one bitmap a size, kept in the cache and written over by
 * each next frame of that size, so that playing allocates nothing.
 */
public class BitmapLoader {

    public static Bitmap loadBitmap(String path, Map<ValueHolders.Size, Bitmap> cache) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the header, so no pixels are allocated; a width or height of 0 or less means
        // the file does not decode.
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // The size from the header picks the bitmap to decode into.
        return decode(path, null, 0, 0, new ValueHolders.Size(bounds.outWidth, bounds.outHeight), cache);
    }

    /**
     * Decodes a file, or length bytes of data at offset when data is given, into the cached
     * bitmap of its size.
     */
    public static Bitmap decode(String path, byte[] data, int offset, int length,
                                ValueHolders.Size size, Map<ValueHolders.Size, Bitmap> cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inBitmap needs a mutable bitmap, so the result must be mutable to be reused next time.
        options.inMutable = true;
        Bitmap reused = cache.get(size);
        // A recycled bitmap cannot take a decode; a new one is allocated instead.
        if (reused != null && !reused.isRecycled()) {
            options.inBitmap = reused;
        }
        Bitmap bitmap;
        // Decodes into a shared bitmap are done one at a time, locked on the cache.
        synchronized (cache) {
            bitmap = data != null
                    ? BitmapFactory.decodeByteArray(data, offset, length, options)
                    : BitmapFactory.decodeFile(path, options);
        }
        // A new bitmap is stored under its decoded size, replacing any older entry of that size.
        if (bitmap != null && bitmap != reused) {
            cache.put(new ValueHolders.Size(bitmap.getWidth(), bitmap.getHeight()), bitmap);
        }
        return bitmap;
    }

    /**
     * A new bitmap of the file, null when path is empty or does not decode.
     */
    public static Bitmap decodeFile(String path) {
        if (null == path || path.length() == 0) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}

/*
 * Declares bitmap loading from a URL, from a byte range, or from a DiskCache entry by image id.
 * Results of the listener methods arrive through BitmapListener.onBitmapLoaded, paired with their
 * id.
 */
package com.lemon.faceu.sdk.image;

import android.graphics.Bitmap;

public interface ImageLoader {

    void fetchBitmap(final String url, final BitmapListener bitmapListener);

    void load(final String url, final ImageLoader.BitmapListener bitmapListener);

    void loadBytes(final String imageId, final byte[] bytes, final int offset, final int length, final ImageLoader.BitmapListener listener);

    Bitmap loadFromDisk(DiskCache diskCache, String imageId);

    interface BitmapListener {
        void onBitmapLoaded(String id, Bitmap bitmap);
    }
}

/*
 * Loads two bitmaps one after the other and hands both to a callback together, tagged with the
 * caller's id. start() requests the first URL, and the second request is only made from the first
 * listener once it returns a non-null bitmap. The first null result reports a failure and ends the
 * chain, so onPairLoaded and onPairFailed are never both called for one run.
 */
package com.lemon.faceu.filter;

import android.graphics.Bitmap;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.sdk.image.ImageLoader;

public class BitmapPairLoader {
    interface PairLoadCallback {
        void onPairLoaded(int id, Bitmap firstImage, Bitmap secondImage);
        void onPairFailed(int id);
    }

    int id;
    PairLoadCallback callback;
    String firstUrl;
    String secondUrl;
    Bitmap firstBitmap;
    Bitmap secondBitmap;

    BitmapPairLoader(int id, String firstUrl, String secondUrl, PairLoadCallback callback) {
        this.id = id;
        this.firstUrl = firstUrl;
        this.secondUrl = secondUrl;
        this.callback = callback;
    }

    /**
     * Starts the chain; the loader keeps its results in fields, so each instance is meant for one
     * pair.
     */
    void start() {
        ImageDownloader.getInstance().loadBitmap(firstUrl, ImageOptions.getDefault(), new FirstPairListener());
    }

    class FirstPairListener implements ImageLoader.BitmapListener {
        @Override
        public void onBitmapLoaded(String userdata, Bitmap bmp) {
            if (null != bmp) {
                firstBitmap = bmp;
                // The first bitmap is kept in a field so the second listener can pass both to the
                // callback.
                ImageDownloader.getInstance().loadBitmap(secondUrl, ImageOptions.getDefault(), new SecondPairListener());
            } else {
                callback.onPairFailed(id);
            }
        }
    }

    class SecondPairListener implements ImageLoader.BitmapListener {
        @Override
        public void onBitmapLoaded(String userdata, Bitmap bmp) {
            if (null != bmp) {
                secondBitmap = bmp;
                callback.onPairLoaded(id, firstBitmap, secondBitmap);
            } else {
                callback.onPairFailed(id);
            }
        }
    }
}

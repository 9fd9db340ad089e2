/*
 * Loads the two images of an effect group one after the other, each from baseUrl plus its relative
 * path, and hands both bitmaps to the callback with the group's position. The second download
 * starts only from the first one's listener. A null bitmap at either step ends the chain with
 * onLoadFailed.
 */
package com.lemon.faceu.effect;

import android.graphics.Bitmap;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;
import com.lemon.faceu.sdk.image.ImageLoader;

public class EffectImageLoader {
    String baseUrl;
    int position;
    String firstPath, secondPath;

    ImageLoadCallback callback;

    EffectImageLoader(String baseUrl, CameraEffectData.EffectGroup group, ImageLoadCallback callback) {
        this.callback = callback;
        this.baseUrl = baseUrl;
        this.firstPath = group.firstImagePath;
        this.secondPath = group.secondImagePath;
        this.position = group.position;
    }

    void loadImages() {
        ImageDownloader.getInstance().loadBitmap(baseUrl + firstPath, ImageOptions.getDefault(), new FirstImageListener());
    }

    /**
     * Kept on the loader between the two downloads; firstBitmap is set before the second load
     * starts, so SecondImageListener can pass both on.
     */
    Bitmap firstBitmap;
    Bitmap secondBitmap;

    class FirstImageListener implements ImageLoader.BitmapListener {

        @Override
        public void onBitmapLoaded(String id, Bitmap bitmap) {
            if (bitmap != null) {
                firstBitmap = bitmap;
                ImageDownloader.getInstance().loadBitmap(baseUrl + secondPath, ImageOptions.getDefault(), new SecondImageListener());
            } else {
                callback.onLoadFailed(position);
            }
        }
    }

    class SecondImageListener implements ImageLoader.BitmapListener {

        @Override
        public void onBitmapLoaded(String id, Bitmap bitmap) {
            if (bitmap != null) {
                secondBitmap = bitmap;
                callback.onImagesLoaded(position, firstBitmap, secondBitmap);
            } else {
                callback.onLoadFailed(position);
            }
        }
    }

    interface ImageLoadCallback {
        void onImagesLoaded(int position, Bitmap first, Bitmap second);
        void onLoadFailed(int position);
    }
}

/*
 * Loads a filter group's preview image and then its cover image, both under the same URL prefix,
 * and reports the two together to the callback by group id. loadImages starts the chain, and the
 * second request is only made after the first returns a bitmap. The first null result reports a
 * failure and stops, so only one of the two callbacks is ever called per run.
 */
package com.lemon.faceu.filter;

import android.graphics.Bitmap;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.sdk.image.ImageLoader;

public class FilterThumbTask {
    interface ThumbTaskCallback {
        void onBothLoaded(int filterId, Bitmap firstBitmap, Bitmap secondBitmap);
        void onLoadFailed(int filterId);
    }
    ThumbTaskCallback callback;
    String urlPrefix;
    String primaryFileName;
    String secondaryFileName;
    int filterId;
    Bitmap firstBitmap;
    Bitmap secondBitmap;

    FilterThumbTask(String urlPrefix, FilterManager.FilterGroup filterGroup, ThumbTaskCallback callback) {
        this.callback = callback;
        this.urlPrefix = urlPrefix;
        primaryFileName = filterGroup.previewUrl;
        secondaryFileName = filterGroup.coverUrl;
        filterId = filterGroup.groupId;
    }

    class FirstImageListener implements ImageLoader.BitmapListener {
        @Override
        public void onBitmapLoaded(String userdata, Bitmap bmp) {
            if (null != bmp) {
                firstBitmap = bmp;
                // The second load starts only after the first succeeds, so the two requests never
                // run at once.
                ImageDownloader.getInstance().loadBitmap(urlPrefix + secondaryFileName, ImageOptions.getDefault(), new SecondImageListener());
            } else {
                callback.onLoadFailed(filterId);
            }
        }
    }

    class SecondImageListener implements ImageLoader.BitmapListener {
        @Override
        public void onBitmapLoaded(String userdata, Bitmap bmp) {
            if (null != bmp) {
                secondBitmap = bmp;
                callback.onBothLoaded(filterId, firstBitmap, secondBitmap);
            } else {
                callback.onLoadFailed(filterId);
            }
        }
    }

    /**
     * Each instance holds its results in fields, so it is meant to load one pair.
     */
    void loadImages() {
        ImageDownloader.getInstance().loadBitmap(urlPrefix + primaryFileName, ImageOptions.getDefault(), new FirstImageListener());
    }
}

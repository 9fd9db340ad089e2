package com.lemon.faceu.gallery.util;

import android.graphics.PointF;

public class BitmapSizer {

    /**
     * The size of a width x height picture scaled to fit within maxWidth x maxHeight, keeping its
     * shape.
     */
    public static PointF calcScaledSize(int maxWidth, int maxHeight, int width, int height) {
        if (width <= 0 || height <= 0) {
            return new PointF(width, height);
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return new PointF(Math.max(1, width * scale), Math.max(1, height * scale));
    }
}

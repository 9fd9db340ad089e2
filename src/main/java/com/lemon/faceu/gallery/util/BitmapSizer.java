package com.lemon.faceu.gallery.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;

public class BitmapSizer {

    /**
     * The size of a width x height picture scaled to fit within maxWidth x maxHeight, keeping its
     * shape.
     */
    public static PointF calcScaledSize(int maxWidth, int maxHeight, int width, int height) {
        // A zero or negative size comes back unchanged, so nothing is divided by zero.
        if (width <= 0 || height <= 0) {
            return new PointF(width, height);
        }
        // The smaller ratio keeps both sides inside the bounds. Example: 4000x3000 into 1080x1920
        // gives min(0.27, 0.64) = 0.27, so 1080x810.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // No side is ever scaled below 1 pixel.
        return new PointF(Math.max(1, width * scale), Math.max(1, height * scale));
    }

    /**
     * The size to load the picture file at so that it fits within maxWidth x maxHeight; the
     * picture's own size when it already fits.
     */
    public static PointF calcLoadSize(int maxWidth, int maxHeight, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is taken just to learn the size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= maxWidth && options.outHeight <= maxHeight) {
            return new PointF(options.outWidth, options.outHeight);
        }
        return calcScaledSize(maxWidth, maxHeight, options.outWidth, options.outHeight);
    }

    /**
     * The bitmap turned clockwise by degrees; null stays null.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Any multiple of 360, including 0 and negative ones, returns the same bitmap without
        // recycling it.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the source itself. The source is recycled only when a new
        // bitmap was made, so callers must not use the passed bitmap after a real rotation.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}

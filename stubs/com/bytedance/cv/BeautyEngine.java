package com.bytedance.cv;

import android.graphics.Bitmap;

/**
 * Stand-in for the face beautifying SDK (native, served by no registry). It checks its inputs as
 * the SDK does and answers 0 (done) leaving the picture as it is, or -1 for unusable input.
 */
public class BeautyEngine {

    /**
     * points holds faceCount faces of pointCount (x, y) pairs in the bitmap's coordinates.
     */
    public static int beautifyBitmap(Bitmap bitmap, float[] points, int faceCount, int pointCount, int level,
                                     int reserved) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return -1;
        }
        if (points == null || faceCount <= 0 || pointCount <= 0 || points.length < faceCount * pointCount * 2) {
            return -1;
        }
        return 0;
    }
}

// Stand-in for ByteDance's cvlibrary (com.bytedance.cv.cvlibrary), a native person-matting model
// that cannot be had. Without the model no person is found: the mask it writes is all background.
package com.bytedance.cv.cvlibrary;

import java.util.Arrays;

public class InstantMatting {
    int maskWidth;
    int maskHeight;
    boolean created;

    /**
     * Creates the model for masks of width x height; 0 on success.
     */
    public int r(int width, int height, int threads) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        maskWidth = width;
        maskHeight = height;
        created = true;
        return 0;
    }

    /**
     * Segments an image into out (maskWidth x maskHeight bytes, 0 background, 255 person).
     */
    public void a(byte[] image, int format, int width, int height, byte[] out, int degree, boolean mirror) {
        if (!created) {
            throw new IllegalStateException("matting model not created");
        }
        Arrays.fill(out, 0, Math.min(out.length, maskWidth * maskHeight), (byte) 0);
    }

    public void wu() {
        created = false;
    }
}

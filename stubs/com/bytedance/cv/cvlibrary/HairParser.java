// Stand-in for ByteDance's cvlibrary (com.bytedance.cv.cvlibrary), a native hair segmentation
// model that cannot be had. Without the model every parse fails (-1), and the caller keeps the
// mask it had.
package com.bytedance.cv.cvlibrary;

public class HairParser {
    boolean created;

    public void aU(int width, int height) {
        created = true;
    }

    /**
     * Parses the hair of an image into out; 0 on success.
     */
    public int a(byte[] image, int width, int height, byte[] out, int degree, boolean mirror) {
        return -1;
    }

    public void wt() {
        created = false;
    }
}

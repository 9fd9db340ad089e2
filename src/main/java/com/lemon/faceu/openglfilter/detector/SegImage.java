package com.lemon.faceu.openglfilter.detector;

/**
 * A segmentation mask, one byte a pixel, with the size of the frame it was computed from.
 */
public class SegImage {
    public byte[] imageData;
    public int width;
    public int height;
    public int bufferWidth;
    public int bufferHeight;
    public boolean mirror;

    public void reset() {
        imageData = null;
        width = 0;
        height = 0;
        bufferWidth = 0;
        bufferHeight = 0;
        mirror = false;
    }
}

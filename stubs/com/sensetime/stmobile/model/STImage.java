// Stand-in for the SenseTime mobile SDK (com.sensetime.stmobile), a native face library that cannot
// be had: an image of its results (the segmentation mask, one byte a pixel).
package com.sensetime.stmobile.model;

public class STImage {
    public byte[] imageData;
    public int width;
    public int height;

    public STImage(byte[] imageData, int width, int height) {
        this.imageData = imageData;
        this.width = width;
        this.height = height;
    }
}

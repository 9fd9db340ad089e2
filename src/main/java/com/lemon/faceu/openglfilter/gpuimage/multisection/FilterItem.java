package com.lemon.faceu.openglfilter.gpuimage.multisection;

/**
 * A plain filter of an effect: its fragment shader and images of the effect folder. With
 * initMode 2 it is prepared and initialized as soon as it is built.
 */
public class FilterItem {
    public int initMode;
    public String fragmentShader;
    /**
     * May be null; ItemFilter then adds no images.
     */
    public String[] imageFiles;
}

package com.lemon.faceu.openglfilter.gpuimage.base;

/**
 * An effect asked of the renderer: its tag, and the layer it draws in (lower layers first).
 */
public abstract class SceneRequest {
    public abstract String getTag();

    /**
     * Lower values draw first, so higher layers land on top.
     */
    public abstract int getLayerOrder();
}

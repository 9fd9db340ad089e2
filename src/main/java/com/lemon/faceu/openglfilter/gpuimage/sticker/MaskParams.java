package com.lemon.faceu.openglfilter.gpuimage.sticker;

/**
 * A mask laid over the frame: an image of the effect folder, mixed in by its alpha times
 * intensity.
 */
public class MaskParams {
    public String maskImage;
    /**
     * 1.0 mixes the mask in by its own alpha alone; 0 hides it.
     */
    public float intensity = 1.0f;
}

package com.lemon.faceu.openglfilter.gpuimage.makeup;

/**
 * A make-up sticker ("name"): the colour image laid on a part of the face ("image"), the face part it
 * follows ("facePart": lips, cheeks, eyes...), how it is blended ("blendMode") and its strength
 * ("intensity", 0..1).
 */
public class MakeupConfig {
    public String name;
    public String image;
    public String facePart;
    public int blendMode;
    /**
     * Full strength by default; blendMode defaults to 0.
     */
    public float intensity = 1.0f;
}

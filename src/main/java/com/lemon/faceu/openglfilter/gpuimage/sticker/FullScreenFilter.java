package com.lemon.faceu.openglfilter.gpuimage.sticker;

/**
 * A sticker over the whole frame: the sequence name_000.png, name_001.png, ... shown while its
 * trigger holds.
 */
public class FullScreenFilter {
    public String name;
    public int triggerType;
    public int frameCount;
    /** Time of one frame, in ms. */
    public int frameDuration;
    public boolean looping;
}

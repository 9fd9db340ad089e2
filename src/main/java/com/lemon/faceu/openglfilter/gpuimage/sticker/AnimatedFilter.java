package com.lemon.faceu.openglfilter.gpuimage.sticker;

/**
 * An animated sticker over the frame: the sequence name_000.png, name_001.png, ... shown while
 * its trigger holds.
 */
public class AnimatedFilter {
    public String name;
    public int triggerType;
    public int frameCount;
    /** Time of one frame, in ms. */
    public int frameDuration;
    public boolean looping;
}

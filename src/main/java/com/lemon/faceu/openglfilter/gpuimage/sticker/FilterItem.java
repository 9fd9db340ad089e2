package com.lemon.faceu.openglfilter.gpuimage.sticker;

/**
 * One sticker of a sticker effect: the frame sequence name_000.png, name_001.png, ... of its
 * sub-folder (width x height pixels), shown on up to maxFaceCount faces while its trigger holds,
 * with an optional sound (audioName, a file of the effect folder).
 */
public abstract class FilterItem {
    public String name;
    public int triggerType;
    /**
     * A frameCount of 0 or less shows nothing in FullScreenFilterImpl, and a frameDuration below 1
     * is taken as 1.
     */
    public int frameCount;
    /** Time of one frame, in ms. */
    public int frameDuration;
    public boolean looping;
    public int width;
    public int height;
    public int maxFaceCount = 5;
    /** Shown to its last frame even when the trigger stops holding. */
    public boolean showUntilFinish;
    /**
     * Empty rather than null when the sticker has no sound.
     */
    public String audioName = "";
    public boolean audioLooping;
    /** The sound starts over with the first frame. */
    public boolean audioAlign;
}

package com.lemon.faceu.openglfilter.gpuimage.sticker;

/**
 * A sticker that follows a face: a sequence of frames name_000.png, name_001.png, ... placed at
 * the mean of the align landmarks and sized by the distance of two landmarks, shown while its
 * trigger holds, with an optional sound.
 */
public class PointFilter extends FilterItem {
    public boolean keepPlaying;
    public boolean resetPlayerOnFirstFrame;

    /** The landmarks whose mean the point (alignX, alignY) of the image is put on. */
    public int[] alignIndices;
    /**
     * With one align landmark the point sits on it; with two, on their midpoint.
     */
    public int alignX;
    public int alignY;
    /** The image is scaleWidth wide when these two landmarks are width apart. */
    public int scaleStartIndex;
    public int scaleEndIndex;
    public int scaleWidth;
}

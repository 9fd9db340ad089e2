package com.lemon.faceu.openglfilter.gpuimage.sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen sticker that moves ("Relative"): the sequence name_000.png, name_001.png, ...
 * shown while its trigger holds, placed relative to the screen or the face (alignType), following it in
 * position or size (followType), around its anchor point (fractions of its size), moved by
 * relativeItems (one x, y offset per frame, as fractions of the screen).
 */
public class AnimatedFilter extends FullScreenFilter {
    public int alignType;
    public int followType;
    /**
     * The default 0.5, 0.5 puts the anchor at the image centre.
     */
    public float anchorX = 0.5f;
    public float anchorY = 0.5f;
    /**
     * Starts empty; entry N is the offset of frame N.
     */
    public List<float[]> relativeItems = new ArrayList<>();
}

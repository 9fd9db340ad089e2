package com.lemon.faceu.openglfilter.gpuimage.sticker;

/**
 * A sticker over the whole frame: the sequence name_000.png, name_001.png, ... shown while its
 * trigger holds, at the top of the screen or at its bottom.
 */
public class FullScreenFilter extends FilterItem {
    /**
     * Top by default; false puts the sequence at the bottom.
     */
    public boolean alignScreenTop = true;
}

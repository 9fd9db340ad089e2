package com.lemon.faceu.openglfilter.gpuimage.sticker;

import com.lemon.faceu.openglfilter.gpuimage.sequence.FrameSequenceRenderer;
import com.lemon.faceu.openglfilter.gpuimage.sequence.MultiPartFilter;

/**
 * One face-following sticker: its frame sequence drawn on every face in view.
 */
public class PointFilterImpl extends MultiPartFilter {
    public PointFilterImpl(String folder, PointFilter config) {
        addPart(new FrameSequenceRenderer(config, folder));
    }
}

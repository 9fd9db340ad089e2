package com.lemon.faceu.openglfilter.gpuimage.group;

import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup2;

/**
 * The plain filter group of a picture or video with no effect chosen: a pass-through filter, after
 * which the filters added later (watermark, stickers) draw.
 */
public class DefaultFilterGroup extends FilterGroup2 {
    public DefaultFilterGroup() {
        // The pass-through filter comes first, so the filters added later draw over the unchanged
        // picture.
        addFilter(new GPUImageBaseFilter());
    }
}

/*
 * Starts the chain with one plain GPUImageBaseFilter, so draw always has a first pass that copies
 * the input, and filters added later follow it.
 */
package com.lemon.faceu.openglfilter.gpuimage.group;

import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.multisection.NestedFilterGroup;

/**
 * The plain filter group of a picture or video with no effect chosen: a pass-through filter, after
 * which the filters added later (watermark, stickers) draw.
 */
public class DefaultFilterGroup extends NestedFilterGroup {
    public DefaultFilterGroup() {
        addFilter(new GPUImageBaseFilter());
    }
}

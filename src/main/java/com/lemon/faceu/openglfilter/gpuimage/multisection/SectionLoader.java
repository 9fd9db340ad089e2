package com.lemon.faceu.openglfilter.gpuimage.multisection;

import android.content.res.AssetManager;

import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;

/**
 * Makes the filter chain of a sectioned effect whose files lie in dir.
 */
public class SectionLoader {
    /**
     * Every call builds a new MultiSectionGroup; nothing is kept between loads of the same dir.
     */
    public static GpuFilter load(AssetManager assetManager, String dir, FilterGroup group) {
        return new MultiSectionGroup(assetManager, dir, group);
    }
}

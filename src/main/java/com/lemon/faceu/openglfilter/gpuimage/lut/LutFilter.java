package com.lemon.faceu.openglfilter.gpuimage.lut;

import com.lemon.faceu.openglfilter.gpuimage.lookup.LookupFilter;

/**
 * The colour lookup filter of an effect of the effect list.
 */
public class LutFilter extends LookupFilter {
    /**
     * Only the LookupConfig part of the config is used here.
     */
    public LutFilter(String dirPath, LutConfig config) {
        super(dirPath, config);
    }
}

package com.lemon.faceu.openglfilter.gpuimage.lut;

import com.lemon.faceu.openglfilter.gpuimage.lookup.LookupConfig;

/**
 * A lookup effect of the effect list: besides the lookup image it has the name shown for it
 * ("label") and its level of strength, 0..100 ("level").
 */
public class LutConfig extends LookupConfig {
    public String label = "";
    /**
     * Full strength by default, like the inherited intensity of 1.0.
     */
    public int level = 100;

    public String getLabel() {
        return label;
    }

    public int getLevel() {
        return level;
    }
}

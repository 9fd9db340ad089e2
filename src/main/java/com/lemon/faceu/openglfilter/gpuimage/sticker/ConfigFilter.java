package com.lemon.faceu.openglfilter.gpuimage.sticker;

import com.lemon.faceu.openglfilter.gpuimage.sequence.FrameSequenceRenderer;
import com.lemon.faceu.openglfilter.gpuimage.sequence.MultiPartFilter;

import java.io.File;

/**
 * The face-following stickers of a sticker configuration, each drawn from its frames in the sub-folder of dir
 * named like it.
 */
public class ConfigFilter extends MultiPartFilter {
    public ConfigFilter(String dir, FilterConfig config) {
        for (FilterItem item : config.items) {
            // Only PointFilter items become parts here; every other kind is skipped.
            if (item instanceof PointFilter) {
                addPart(new FrameSequenceRenderer((PointFilter) item, "file://" + new File(dir, item.name).getPath()));
            }
        }
    }
}

package com.lemon.faceu.openglfilter.gpuimage.point;

import com.lemon.faceu.openglfilter.gpuimage.sequence.FrameSequenceRenderer;
import com.lemon.faceu.openglfilter.gpuimage.sequence.MultiPartFilter;

import java.io.File;

/**
 * The stickers of a face sticker effect, each drawn from its frames in the sub-folder of the
 * effect named like it, on every face in view.
 */
public class PointFilter extends MultiPartFilter {
    public final String name;

    public PointFilter(String name, PointConfig config) {
        this.name = name;
        for (com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter item : config.items) {
            addPart(new FrameSequenceRenderer(item, "file://" + new File(config.folder, item.name).getPath()));
        }
    }
}

package com.lemon.faceu.openglfilter.gpuimage.point;

import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A face sticker effect: its face-following stickers, the folder their frames lie in, and the
 * label and layer level the camera shows it with.
 */
public class PointConfig {
    public String folder;
    public String label = "";
    /**
     * Defaults: layer level 5 and an empty label; items starts as an empty list.
     */
    public int level = 5;
    public List<PointFilter> items = new ArrayList<>();

    public int getLevel() {
        return level;
    }

    public String getLabel() {
        return label;
    }
}

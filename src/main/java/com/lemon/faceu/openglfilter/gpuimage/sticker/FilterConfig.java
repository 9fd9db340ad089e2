package com.lemon.faceu.openglfilter.gpuimage.sticker;

import com.lemon.faceu.openglfilter.gpuimage.base.BaseConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker effect of face-following stickers; extraUri names a sound of its folder, played
 * over and over when cycle is set.
 */
public class FilterConfig extends BaseConfig {
    public String tag = "";
    public int layerOrder = 5;
    public String extraUri;
    public boolean cycle;
    public List<PointFilter> items = new ArrayList<>();
}

package com.lemon.faceu.openglfilter.gpuimage.sticker;

import com.lemon.faceu.openglfilter.gpuimage.base.BaseConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker effect: its stickers; extraUri names a sound of its folder, played
 * over and over when cycle is set;
 * the effect follows up to maxFaceCount faces.
 */
public class FilterConfig extends BaseConfig {
    public String tag = "";
    public int layerOrder = 5;
    /**
     * Null by default, meaning no sound.
     */
    public String extraUri;
    public boolean cycle;
    public List<FilterItem> items = new ArrayList<>();
    /**
     * Items keep a maxFaceCount of their own, also 5 by default.
     */
    public int maxFaceCount = 5;
    /** Shown to the user to tell what starts the effect. */
    public String triggerTips = "";
}

package com.lemon.faceu.openglfilter.gpuimage.multisection;

import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A face deformation of a sectioned effect, read from the config.txt of its folder
 * (resourcePath): the distortions it pushes the face with, the landmarks it moves (pointItems,
 * as landmark indices), eight strengths of its parts, on up to maxCount faces while its trigger
 * holds (detectMode: which detection it needs), with an optional sound and a blend mode.
 */
public class DeformConfig {
    public String name;
    public String resourcePath;
    public int triggerType;
    public int maxCount = 5;
    public List<DistortionConfig.DistortionItem> distortionItems;
    public List<Integer> pointItems;
    public int detectMode;
    public float[] strengths;
    public String audioPath;
    public int blendMode;

    /** The distortion that draws this deformation: its distortion items. */
    public DistortionConfig toDistortionConfig() {
        DistortionConfig config = new DistortionConfig();
        config.name = name;
        // With no distortion items the config gets an empty list rather than null. Only name and
        // items carry over; points, strengths, sound and blend mode stay here.
        config.items = null == distortionItems ? new ArrayList<DistortionConfig.DistortionItem>() : distortionItems;
        return config;
    }
}

package com.lemon.faceu.openglfilter.gpuimage.distortion;

/**
 * A filter whose effect on each face feature (0..6: the reshape types the face adjust bar sets)
 * can be turned up or down, by a level of 0..100.
 */
public interface IntensityAdjustable {
    /**
     * feature is 0..6 and level 0..100; DistortionFilter clamps the level and ignores other
     * features.
     */
    void setIntensity(int feature, int level);
}

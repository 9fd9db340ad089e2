package com.lemon.faceu.openglfilter.gpuimage.distortion;

import java.util.List;

/**
 * A face distortion: each item pushes the image around one landmark of a face, within radius
 * (a fraction of the output width), by strength towards the direction (dx, dy) or, with no
 * direction, away from the landmark.
 */
public class DistortionConfig {
    /**
     * A zero (dx, dy) pushes away from the landmark; pointIndex indexes that face's landmark
     * array.
     */
    public static class DistortionItem {
        public int faceIndex;
        public int pointIndex;
        /**
         * A fraction of the output width, kept round by the aspect ratio in the shader.
         */
        public float radius;
        public float strength;
        public float dx;
        public float dy;
        /** The face feature (0..6) whose level scales this item's strength; -1 for none. */
        public int feature = -1;
    }

    public String name;
    public List<DistortionItem> items;
}

package com.lemon.faceu.openglfilter.config;

/**
 * Debug switches of the filter library and the full-screen quad its passes draw.
 */
public class DebugConfig {
    public static boolean DEBUG = false;
    public static boolean PROFILE = false;

    /**
     * Full-screen quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    public static final float[] cubeVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
}

package com.lemon.faceu.openglfilter.gpuimage.pi3d;

/**
 * A 3D scene of the native FuPi engine: its name and where its effect files and model lie.
 */
public class Pi3DConfig {
    public String sceneName;
    /**
     * Paths not starting with "/" are resolved against the cache folder of Pi3DFilter.
     */
    public String effectPathPrefix;
    public String effectPathSuffix;
    public String modelPath;
}

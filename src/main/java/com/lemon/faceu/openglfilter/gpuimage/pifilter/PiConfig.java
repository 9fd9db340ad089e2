package com.lemon.faceu.openglfilter.gpuimage.pifilter;

/**
 * Settings holder; PiFilterHolder reads only sceneName and enabled from it.
 */
public final class PiConfig {
    public String resourcePath;
    public String sceneName;
    public boolean flipped;
    public boolean enabled;
}

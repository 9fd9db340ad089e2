package com.lemon.faceu.openglfilter.gpuimage.pifilter;

/**
 * Settings holder; PiFilterHolder reads only sceneName and enabled from it.
 */
public final class PiConfig {
    public String resourcePath;
    public String sceneName;
    public boolean flipped;
    public boolean enabled;
    /** Whether the camera may switch the effect off and on (by a tap) while it runs. */
    public boolean effectToggleable = true;
}

/*
 * Fixed presets pair a portrait view size with a frame rate cap: full screen, wide screen and
 * VoIP, each with a smaller variant for low-end phones. Values cannot change once built.
 */
package com.lemon.faceu.plugin.camera.misc;

/**
 * Size of the view a camera preview is chosen for, and the highest frame rate asked of the camera.
 */
public class PreviewParams {
    /**
     * Width comes before height, so each preset is portrait; the low-phone variants drop to
     * smaller sizes and, for the screen presets, from 30 to 24 fps.
     */
    public static final PreviewParams FullScreen = new PreviewParams(720, 1280, 30);
    public static final PreviewParams FullScreenForLowPhone = new PreviewParams(540, 960, 24);
    public static final PreviewParams WideScreen = new PreviewParams(720, 960, 30);
    public static final PreviewParams WideScreenForLowPhone = new PreviewParams(480, 640, 24);
    public static final PreviewParams VoIP = new PreviewParams(480, 640, 15);
    public static final PreviewParams VoIPForLowPhone = new PreviewParams(240, 320, 15);

    private final int width;
    private final int height;
    private final int maxFrameRate;

    public PreviewParams(int width, int height, int maxFrameRate) {
        this.width = width;
        this.height = height;
        this.maxFrameRate = maxFrameRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxFrameRate() {
        return maxFrameRate;
    }
}

package com.lemon.faceu.plugin.camera.device;

/**
 * How the camera frame fills the view: cropped to cover it, or fitted inside it.
 */
public class DisplayScale {
    /**
     * FIT_CENTER keeps the whole frame and may leave empty bands. CENTER_CROP fills the view and
     * may cut the frame's edges.
     */
    public enum ScaleType {
        CENTER_CROP,
        FIT_CENTER
    }
}

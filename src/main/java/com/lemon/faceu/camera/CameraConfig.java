package com.lemon.faceu.camera;

/**
 * Layout of the camera page that the pages opened from it follow.
 */
public class CameraConfig {
    /** Pixels between the top of the screen and the top of the camera preview. */
    public static int topOffset;
}

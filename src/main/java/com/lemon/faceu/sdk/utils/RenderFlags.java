package com.lemon.faceu.sdk.utils;

/**
 * Render switches the server config sets while the app runs.
 */
public class RenderFlags {

    /**
     * 1 turns the 3D conversion on (the default), 0 off.
     */
    public static volatile int convertTo3D = 1;
}

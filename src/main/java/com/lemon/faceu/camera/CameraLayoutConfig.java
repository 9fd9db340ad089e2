package com.lemon.faceu.camera;

import com.lemon.faceu.common.util.CommonUtils;

/**
 * Where the camera screen lays out its preview: a square preview sits squareTopMargin (70 dp, in
 * pixels) below the top, and the screens that show a square picture after it use the same margin.
 */
public class CameraLayoutConfig {
    /**
     * Converted once, when the class loads: 70 dp at density 3 is 210 px.
     */
    public static final int squareTopMargin = CommonUtils.dpToPx(70);
}

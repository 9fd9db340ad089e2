package com.lemon.faceu.sdk.utils;

/**
 * Stand-in for the app's second native image library (NEON code), which is not served anywhere.
 * There is no NEON here (neonSupported is false); the conversions run the Java ones of JniEntry.
 */
public class JniEntryV2 {

    public static volatile boolean enabled = true;

    public static final boolean neonSupported = false;

    public static void YUVtoRGBA(byte[] yuv, int width, int height, byte[] rgba) {
        JniEntry.YUVtoRBGA(yuv, width, height, rgba);
    }

    public static void NeonRGBAScaleAndRotate(byte[] src, int width, int height, int degrees, boolean flipH,
                                              byte[] dst, int dstWidth, int dstHeight) {
        JniEntry.RGBAScaleAndRotate(src, width, height, degrees, flipH, dst, dstWidth, dstHeight);
    }
}

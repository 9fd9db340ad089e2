package com.lemon.faceu.sdk.utils;

import java.nio.ByteBuffer;

/**
 * Stand-in for the app's native media library (graphic buffers and native frame memory), which is
 * not served anywhere. No graphic buffer can be made here: the ids are 0, which callers read as
 * "none" and then skip reading; there is no native memory to free or convert.
 */
public class FuMedia {

    public static long initGraphicBuffer(int width, int height) {
        return 0;
    }

    public static long wrapGraphicBuffer(int width, int height, long graphicBuffer) {
        return 0;
    }

    public static void readGraphicBuffer(long bufferId, ByteBuffer target, int width, int height) {
    }

    public static void destroyGraphicBuffer(long bufferId) {
    }

    public static void freeNativeMemory(long handle) {
    }

    public static void I420toRGBAUseHandle(long handle, int strideY, int strideU, int strideV, int width, int height,
                                           byte[] rgba, int rgbaStride) {
    }
}

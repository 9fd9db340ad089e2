/*
 * Loads the native libraries and creates an owned native detector. Each detectCorners call on a
 * raw image buffer and its dimensions returns a new owned CornerInfo around the handle native code
 * returns.
 */
package com.lemon.faceu.fupi;

public class CornersDetector extends RefObject {

    static {
        // st_mobile is loaded before FuPi, the same order FuPi's own static block uses.
        System.loadLibrary("st_mobile");
        System.loadLibrary("FuPi");
    }

    private CornersDetector(long nativeHandle, boolean owner) {
        super(nativeHandle, owner);
    }

    public CornersDetector() {
        this(createCornersDetector(), true);
    }

    public CornerInfo detectCorners(byte[] data, int width, int height) {
        return new CornerInfo(nativeDetectCorners(getNativeHandle(this), data, width, height), true);
    }

    private static native long createCornersDetector();

    private static native long nativeDetectCorners(long handle, byte[] data, int width, int height);
}

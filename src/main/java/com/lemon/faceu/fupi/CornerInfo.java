/*
 * Wraps a native corner-detection result and forwards a crop request for a rectangle to native
 * code through its handle.
 */
package com.lemon.faceu.fupi;

public class CornerInfo extends RefObject {

    CornerInfo(long nativeHandle, boolean owner) {
        super(nativeHandle, owner);
    }


    public void centerCut(int x, int y, int width, int height) {
        nativeCenterCut(getNativeHandle(this), x, y, width, height);
    }

    private static native void nativeCenterCut(long handle, int x, int y, int width, int height);

}

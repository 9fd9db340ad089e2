/*
 * Holds a handle to natively allocated frame memory, plus the frame's width, height and rotation;
 * destroy frees that memory through FuMedia and zeroes the handle, and finalize calls destroy as a
 * fallback.
 */
package com.lemon.faceu.common.voipfilter;

import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.sdk.utils.FuMedia;

public class NativeFrame {
    long nativeHandle;
    int width;
    int height;
    Rotation rotation;

    public long getNativeHandle() {
        return nativeHandle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Rotation getRotation() {
        return rotation;
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    public void destroy() {
        if (0 != nativeHandle) {
            FuMedia.freeNativeMemory(nativeHandle);
            // Zeroing the handle makes any later call, including the one from finalize, do
            // nothing.
            nativeHandle = 0;
        }
    }
}

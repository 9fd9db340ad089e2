package com.lemon.faceu.sdk.utils;

import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Stand-in for the app's native GL ES 3 helper (pixel buffer objects), which is not served
 * anywhere; it does the same through android.opengl.GLES30: reads of the current frame into pixel
 * buffers, and copies from them, on the thread whose GL context is current.
 */
public class MediaGL3 {

    public static void initPixelBuffers(long[] ids, int width, int height) {
        int[] buffers = new int[ids.length];
        GLES30.glGenBuffers(buffers.length, buffers, 0);
        for (int i = 0; i < buffers.length; i++) {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, buffers[i]);
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, width * height * 4, null, GLES30.GL_STREAM_READ);
            ids[i] = buffers[i];
        }
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    /**
     * Starts reading the current frame into the pixel buffer; the copy finishes later.
     */
    public static void dispatchReadPixelCmd(long id, int width, int height) {
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, (int) id);
        GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, 0);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    public static void copyPixels(long id, int width, int height, ByteBuffer out) {
        int size = width * height * 4;
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, (int) id);
        Buffer mapped = GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, size, GLES30.GL_MAP_READ_BIT);
        if (mapped instanceof ByteBuffer) {
            ByteBuffer pixels = (ByteBuffer) mapped;
            out.clear();
            pixels.limit(Math.min(size, out.capacity()));
            out.put(pixels);
            out.flip();
        }
        GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    public static void releasePixelBuffers(long[] ids) {
        int[] buffers = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            buffers[i] = (int) ids[i];
            ids[i] = 0;
        }
        GLES30.glDeleteBuffers(buffers.length, buffers, 0);
    }
}

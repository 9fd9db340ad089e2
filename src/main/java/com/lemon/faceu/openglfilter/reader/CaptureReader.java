package com.lemon.faceu.openglfilter.reader;

import android.opengl.GLES20;
import android.util.Pair;

import java.nio.ByteBuffer;

/**
 * Reads a picture back from GL: the RGBA pixels of width x height of a frame buffer, bottom row
 * first as GL keeps them.
 */
public class CaptureReader {
    final int width;
    final int height;

    public CaptureReader(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * target.first is the frame buffer read (0 for the one on screen). A high quality read waits
     * for all drawing to finish first. Returns the pixels as a byte[].
     */
    public Object read(boolean highQuality, Pair<Integer, Integer> target) {
        if (highQuality) {
            // glFinish blocks this thread until every queued GL command is done.
            GLES20.glFinish();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.first);
        // 4 bytes a pixel: 720 x 1280 gives 3,686,400 bytes.
        byte[] pixels = new byte[width * height * 4];
        ByteBuffer buffer = ByteBuffer.wrap(pixels);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        // Frame buffer 0 is bound afterwards, whatever was bound before.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return pixels;
    }
}

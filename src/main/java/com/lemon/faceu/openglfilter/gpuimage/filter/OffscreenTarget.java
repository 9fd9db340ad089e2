package com.lemon.faceu.openglfilter.gpuimage.filter;

import android.opengl.GLES20;
import android.util.Pair;

import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A ring of frame buffers drawn into off screen, whose textures are then read by someone else (a
 * recorder). getTextures() gives the next (frame buffer, texture) pair, once its reader has let
 * the texture go: submit() hands over the semaphore the reader releases when done.
 */
public class OffscreenTarget {
    private static final String TAG = "OffscreenTarget";
    private static final long WAIT_MS = 1000;

    final int count;
    int[] frameBuffers;
    int[] textures;
    Semaphore[] pending;
    int width;
    int height;
    int next;

    public OffscreenTarget() {
        this(2);
    }

    public OffscreenTarget(int count) {
        this.count = count;
        pending = new Semaphore[count];
    }

    /**
     * A new size makes the buffers anew at their next use.
     */
    public void setSize(int width, int height) {
        if (width != this.width || height != this.height) {
            // The old buffers go now; create() runs on the next getTextures(), which must be on
            // the GL thread.
            destroy();
            this.width = width;
            this.height = height;
        }
    }

    public Pair<Integer, Integer> getTextures() {
        if (frameBuffers == null) {
            create();
        }
        int index = next;
        // Round robin; with the default two buffers draws alternate between 0 and 1.
        next = (next + 1) % count;
        Semaphore semaphore = pending[index];
        if (semaphore != null) {
            try {
                // Waits at most one second for the reader, then draws over the texture anyway
                // rather than stalling the frame.
                if (!semaphore.tryAcquire(WAIT_MS, TimeUnit.MILLISECONDS)) {
                    Logger.w(TAG, "texture " + textures[index] + " still read, drawn over");
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and goes on to use the texture.
                Thread.currentThread().interrupt();
            }
            // The semaphore is used once, so the next round does not wait on it again.
            pending[index] = null;
        }
        return new Pair<>(frameBuffers[index], textures[index]);
    }

    /**
     * The reader of textureId releases semaphore when it is done; a null semaphore means it was
     * not read.
     */
    public void submit(int textureId, Semaphore semaphore) {
        if (textures == null) {
            return;
        }
        // A texture id not in the ring is ignored.
        for (int i = 0; i < count; i++) {
            if (textures[i] == textureId) {
                pending[i] = semaphore;
                return;
            }
        }
    }

    void create() {
        frameBuffers = new int[count];
        textures = new int[count];
        GLES20.glGenFramebuffers(count, frameBuffers, 0);
        GLES20.glGenTextures(count, textures, 0);
        for (int i = 0; i < count; i++) {
            GlUtils.attachTextureToFramebuffer(frameBuffers[i], textures[i], width, height);
        }
        next = 0;
    }

    public void destroy() {
        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(count, frameBuffers, 0);
            GLES20.glDeleteTextures(count, textures, 0);
            frameBuffers = null;
            textures = null;
        }
        // Pending reads are forgotten along with their textures.
        pending = new Semaphore[count];
    }
}

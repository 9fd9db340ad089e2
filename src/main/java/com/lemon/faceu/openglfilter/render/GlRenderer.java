package com.lemon.faceu.openglfilter.render;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.lemon.faceu.openglfilter.egl.EglCore;
import com.lemon.faceu.openglfilter.egl.EglWindowSurface;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.sdk.utils.Logger;

import java.nio.FloatBuffer;
import java.util.concurrent.Semaphore;

/**
 * Draws textures of the caller's GL context onto a Surface (an encoder's input) on a thread of its
 * own, with a context that shares the caller's textures. While recording, drawFrame hands a frame
 * over and returns a semaphore released once the frame is drawn and its time stamp set.
 */
public class GlRenderer {
    private static final String TAG = "GlRenderer";

    Surface surface;
    int width;
    int height;
    /**
     * Volatile so that isRecording reads it without the lock.
     */
    volatile boolean recording;

    HandlerThread thread;
    Handler handler;
    EglCore eglCore;
    EglWindowSurface windowSurface;
    GPUImageBaseFilter filter;

    /**
     * Read when the render thread starts; a running thread keeps the surface it began with.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * The viewport takes it every frame, but the filter's output size is set only at thread start.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Turning recording off ends the render thread and releases its EGL objects.
     */
    public synchronized void setRecording(boolean recording) {
        this.recording = recording;
        if (!recording && thread != null) {
            // Posted so EGL is released on the render thread that made its context current.
            // quitSafely still runs messages already queued, this one included.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    releaseGl();
                }
            });
            thread.quitSafely();
            // Recording again starts a new thread and context on the next frame.
            thread = null;
            handler = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Called on the caller's GL thread; null when not recording or without a surface.
     */
    public synchronized Semaphore drawFrame(final int textureId, final long timestampNs,
                                            final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer) {
        if (!recording || surface == null) {
            return null;
        }
        if (thread == null) {
            // Shares the context current on the calling thread, so the call must come from the
            // thread that owns the texture.
            startThread(EGL14.eglGetCurrentContext());
        }
        // the texture must be complete before another context reads it
        GLES20.glFinish();
        // Released in finally, so a waiter wakes even when the draw throws or is skipped.
        final Semaphore done = new Semaphore(0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    draw(textureId, timestampNs, vertexBuffer, textureBuffer);
                } catch (RuntimeException e) {
                    Logger.e(TAG, "draw frame failed: " + e.getMessage());
                } finally {
                    done.release();
                }
            }
        });
        return done;
    }

    void startThread(final EGLContext sharedContext) {
        thread = new HandlerThread("GlRenderer");
        thread.start();
        handler = new Handler(thread.getLooper());
        // EGL setup runs on the render thread, because a context is current only on the thread
        // that made it so.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    eglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
                    windowSurface = new EglWindowSurface(eglCore, surface, false);
                    windowSurface.makeCurrent();
                    filter = new GPUImageBaseFilter();
                    filter.init();
                    filter.onOutputSizeChanged(width, height);
                } catch (RuntimeException e) {
                    // without a surface the frames are let go undrawn
                    Logger.e(TAG, "set up egl failed: " + e.getMessage());
                    releaseGl();
                }
            }
        });
    }

    void draw(int textureId, long timestampNs, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Null when setup failed or after release; the frame is then dropped.
        if (windowSurface == null) {
            return;
        }
        windowSurface.makeCurrent();
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // The quad is drawn over opaque black, not over the surface's previous frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        filter.draw(textureId, vertexBuffer, textureBuffer);
        // Set before swapBuffers, which hands the frame on with this time stamp.
        windowSurface.setPresentationTime(timestampNs);
        windowSurface.swapBuffers();
    }

    void releaseGl() {
        // The filter goes while its context still exists, then the surface, then the context.
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }
}

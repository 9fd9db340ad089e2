/*
 * Drives a dedicated render thread that owns an EGL context bound to a caller-supplied
 * SurfaceTexture or Surface. start() launches the thread. run() sets up EGL and calls the
 * subclass's onInit, then loops calling drawFrame at a fixed pace, swapping buffers only for
 * frames the subclass reports as drawn. stop() clears the running flag, after which the loop exits
 * and onRelease runs before EGL is torn down. All of this happens on that same thread, so
 * subclasses can create and delete GL objects in onInit and onRelease.
 */
package com.lemon.faceu.openglfilter.recording;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@SuppressWarnings("deprecation")
public abstract class SurfaceRenderer implements Runnable {

    /**
     * Only SurfaceTexture or Surface are accepted because the object is later passed to
     * eglCreateWindowSurface as the native window.
     */
    public SurfaceRenderer(Object surface, int frameIntervalMillis) {
        if(!(surface instanceof SurfaceTexture)
                && !(surface instanceof Surface)) {
            throw new RuntimeException("surface is not SurfaceTexture or Surface");
        }
        this.target = surface;
        this.frameIntervalMillis = frameIntervalMillis;
    }

    public void start() {
        // The flag is set before the thread starts, so the loop in run() cannot see it false on
        // its first check.
        running = true;
        new Thread(this).start();
    }


    @Override
    public void run() {
        try {
            initGl();

            onInit();

        } catch (Exception e) {
            Log.e(TAG, "init OpenGL failed", e);
            Log.e(TAG, "init GL failed, " + e.getMessage());
            // On init failure the thread ends without calling onRelease or releaseGl.
            return;
        }

        Log.d(TAG, "OpenGL init OK.");

        while(running) {
            long t1 = System.currentTimeMillis();
            boolean frameDrawn = drawFrame();
            if(frameDrawn) {
                egl.eglSwapBuffers(eglDisplay, eglSurface);
            }

            long t2 = System.currentTimeMillis();
            // Sleeps for whatever is left of the frame budget. With 33 ms per frame and a 10 ms
            // draw it sleeps 23 ms, while a draw longer than 33 ms gives a negative value and no
            // sleep.
            long interval = frameIntervalMillis - (t2 - t1);
            if(interval > 0) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the sleep short; the loop keeps running until stop()
                    // clears the flag.
                    Log.e(TAG, "interrupt " + e.getMessage());
                }
            }
        }

        try {
            // onRelease comes before releaseGl so subclass GL objects are deleted while the
            // context is still current.
            onRelease();
            releaseGl();
        } catch (Exception e) {
            Log.e(TAG, "exception "+ e.getMessage());
        }
    }

    public void stop() {
        running = false;
    }

    private void initGl() {
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        // Initialize EGL
        egl.eglInitialize(eglDisplay, version);

        // Choose config
        EGLConfig eglConfig = chooseConfig();

        // Create context
        eglContext = createContext(egl, eglDisplay, eglConfig);

        // Create window surface
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, target, null);
        if ((eglSurface == null) || (eglSurface == EGL10.EGL_NO_SURFACE)) {
            throw new RuntimeException("GL Error: " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }

        // Bind current thread to OpenGL so we can issue opengl instructions later
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("GL Make current error: " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }
    }

    private void releaseGl() {
        // Unbinds the context from this thread before destroying the surface and context.
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(eglDisplay, eglSurface);
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);

        Log.d(TAG, "OpenGL deinit OK.");

    }

    private EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        // Requests an OpenGL ES 2 client context that shares with no other context.
        return egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE});
    }

    private int[] getConfigAttribs() {
        // Asks for 8 bits per red, green, blue and alpha channel and no depth or stencil buffer.
        return new int[] {
                EGL14.EGL_RENDERABLE_TYPE, 4,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_NONE };
    }

    private EGLConfig chooseConfig() {
        int[] num_config = new int[1];
        EGLConfig[] eglConfig = new EGLConfig[1];
        int[] configAttribs = getConfigAttribs();

        // Asks for at most one matching config; if none matches, num_config is zero and null is
        // returned.
        if (!egl.eglChooseConfig(eglDisplay, configAttribs, eglConfig, 1, num_config)) {
            throw new IllegalArgumentException("Failed to choose config: "+ GLUtils.getEGLErrorString(egl.eglGetError()));
        }

        EGLConfig config = null;
        if (num_config[0] > 0) {
            config = eglConfig[0];
        }

        return config;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        running = false;
    }


    protected abstract boolean drawFrame();
    protected abstract void onInit();
    protected abstract void onRelease();

    protected final Object target;
    protected final int frameIntervalMillis;

    /**
     * Read by the render loop and written by start(), stop() and finalize().
     */
    boolean running;

    EGL10 egl;
    EGLSurface eglSurface;
    EGLDisplay eglDisplay;
    EGLContext eglContext;

    private final static String TAG = "TextureSurfaceRenderer";

    private long lastTimeMillis = 0;
}

package com.lemon.faceu.openglfilter.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An offscreen (pbuffer) EGL surface of an EglCore.
 */
public class EglSurface {
    protected EglCore eglCore;
    protected EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    protected int width;
    protected int height;

    protected EglSurface(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    public EglSurface(EglCore eglCore, int width, int height) {
        this(eglCore);
        this.width = width;
        this.height = height;
        eglSurface = eglCore.createOffscreenSurface(width, height);
    }

    /**
     * Makes the surface anew on another core, after releaseEglSurface() and the old core's
     * release, as when the shared context changed.
     */
    public void recreate(EglCore newEglCore) {
        eglCore = newEglCore;
        eglSurface = eglCore.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public void releaseEglSurface() {
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public void release() {
        releaseEglSurface();
    }
}

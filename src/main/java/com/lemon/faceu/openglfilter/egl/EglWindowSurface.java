package com.lemon.faceu.openglfilter.egl;

import android.view.Surface;

/**
 * An EGL window surface on a Surface, such as a media codec's input; the Surface itself is
 * released with it when releaseSurface is set.
 */
public class EglWindowSurface extends EglSurface {
    private Surface surface;
    private final boolean releaseSurface;

    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = eglCore.createWindowSurface(surface);
    }

    @Override
    public void recreate(EglCore newEglCore) {
        if (surface == null) {
            throw new IllegalStateException("surface already released");
        }
        eglCore = newEglCore;
        eglSurface = eglCore.createWindowSurface(surface);
    }

    @Override
    public void release() {
        releaseEglSurface();
        if (surface != null) {
            if (releaseSurface) {
                surface.release();
            }
            surface = null;
        }
    }
}

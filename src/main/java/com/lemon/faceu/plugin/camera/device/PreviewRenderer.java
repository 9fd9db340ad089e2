package com.lemon.faceu.plugin.camera.device;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;

import io.reactivex.Observable;

/**
 * Draws the preview through a filter into a GLSurfaceView, with face detection on its frames.
 */
public interface PreviewRenderer {
    /**
     * The next drawn picture; fails when the surface is not ready.
     */
    Observable<Bitmap> captureBitmap();

    /** Starts listening to the face detection engine. */
    void registerListener();

    /** Listens again after another user of the engine took it over. */
    void reattachListener();

    void releaseEngine();

    void setDisplayMode(int mode);

    void applyDetectTags(String detectTags);

    void attachView(GLSurfaceView surface);

    void setFilter(GpuFilter filter);
}

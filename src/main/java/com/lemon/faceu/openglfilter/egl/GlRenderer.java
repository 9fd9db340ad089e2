package com.lemon.faceu.openglfilter.egl;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;

import java.nio.FloatBuffer;

/**
 * Draws textures through a filter on the current EGL surface; made and used on one GL thread.
 * The filter is initialized here when it is not yet.
 */
public class GlRenderer {
    GPUImageBaseFilter filter;
    int width;
    int height;

    public GlRenderer(GPUImageBaseFilter filter) {
        setFilter(filter);
    }

    public void setFilter(GPUImageBaseFilter filter) {
        this.filter = filter;
        if (!filter.isInitialized()) {
            filter.init();
        }
        if (width > 0 && height > 0) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        filter.onOutputSizeChanged(width, height);
    }

    public void draw(int textureId, FloatBuffer vertices, FloatBuffer texCoords) {
        if (width > 0 && height > 0) {
            GLES20.glViewport(0, 0, width, height);
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        filter.draw(textureId, vertices, texCoords);
    }

    /**
     * Lets the GL objects go; destroyFilter also destroys the filter, which otherwise stays for
     * the next renderer of the same filter.
     */
    public void release(boolean destroyFilter) {
        if (destroyFilter && filter != null) {
            filter.destroy();
        }
        filter = null;
    }
}

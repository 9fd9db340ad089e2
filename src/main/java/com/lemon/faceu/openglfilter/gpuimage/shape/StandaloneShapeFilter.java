/*
 * Draws the shape's shader with standard alpha blending over what the target already holds, and
 * turns blending off after the base draw so later filters do not inherit it.
 */
package com.lemon.faceu.openglfilter.gpuimage.shape;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A shape drawn alone, blended over what the target already holds.
 */
public class StandaloneShapeFilter extends DefaultShapeFilter {
    public StandaloneShapeFilter(String folder, ShapeConfig config) {
        super(folder, config);
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(textureId, cubeBuffer, textureBuffer);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}

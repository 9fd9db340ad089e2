package com.lemon.faceu.openglfilter.gpuimage.shape;

import android.graphics.PointF;
import android.opengl.GLES20;

/**
 * A shape that also reads landmarks of the first face: uniform locationN is config.points[N],
 * in 0..1 of the output, and (0, 0) with no face in view.
 */
public class ExtendedShapeFilter extends DefaultShapeFilter {
    /**
     * Empty until onInit, so uniforms set before then set no points.
     */
    int[] pointLocations = new int[0];

    public ExtendedShapeFilter(String folder, ShapeConfig config) {
        super(folder, config);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The program exists only after super.onInit(), so the locations are looked up after it.
        // Null points means no uniforms.
        int count = config.points == null ? 0 : config.points.length;
        pointLocations = new int[count];
        for (int i = 0; i < count; i++) {
            pointLocations[i] = GLES20.glGetUniformLocation(getProgram(), "location" + i);
        }
    }

    @Override
    protected void onSetUniforms(int index) {
        super.onSetUniforms(index);
        for (int i = 0; i < pointLocations.length; i++) {
            // Index -1 means no face is in view, so every point is sent as (0, 0).
            if (index == -1) {
                setPoint(pointLocations[i], new PointF(0, 0));
            } else {
                setFacePoint(pointLocations[i], index, config.points[i]);
            }
        }
    }
}

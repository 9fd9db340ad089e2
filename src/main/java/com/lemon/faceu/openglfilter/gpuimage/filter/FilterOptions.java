/*
 * Turns each camera frame into an ordinary image. The vertex shader passes every texture
 * coordinate through the SurfaceTexture's transform matrix. The fragment shader then samples the
 * external OES texture at that point. The matrix is sent on every draw and falls back to the
 * identity when none is set.
 */
package com.lemon.faceu.openglfilter.gpuimage.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;

/**
 * The first pass over camera frames of a SurfaceTexture: samples the external OES texture through
 * the SurfaceTexture's transform matrix into a plain RGBA image.
 */
public class FilterOptions extends GPUImageBaseFilter {
    /**
     * The transform is applied per vertex, so any flip, crop or rotation the SurfaceTexture
     * reports shows up in the sampled coordinates.
     */
    static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 textureTransform;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n" +
            "}";

    /**
     * samplerExternalOES needs this extension directive, and a plain sampler2D cannot read the
     * camera texture.
     */
    static final String FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    static final float[] IDENTITY = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1,
    };

    int transformLocation = -1;

    public FilterOptions() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        // The camera texture is an external one, so the input has to be bound under this target
        // rather than GL_TEXTURE_2D.
        textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    public void onInit() {
        super.onInit();
        transformLocation = GLES20.glGetUniformLocation(getProgram(), "textureTransform");
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        // transformMatrix is read on every draw, so a new matrix takes effect on the next frame.
        // Until one exists, the identity leaves the coordinates as they are.
        GLES20.glUniformMatrix4fv(transformLocation, 1, false,
                transformMatrix != null ? transformMatrix : IDENTITY, 0);
    }
}

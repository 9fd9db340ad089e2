package com.lemon.faceu.openglfilter.gpuimage.sticker;

/**
 * A sticker payload that is a shader program of the effect's glsl folder.
 */
public interface GlslFilterType {
    /**
     * May be empty; GlslFilter then uses the pass-through shader.
     */
    String getVertexShaderFile();

    String getFragmentShaderFile();
}

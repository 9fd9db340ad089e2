package com.lemon.faceu.openglfilter.gpuimage.sticker;

/**
 * Shader files of the glsl folder (an empty vertex shader file means the pass-through one) and
 * the images of the effect folder bound as inputImageTexture2, 3, ...
 */
public class GlslParams implements GlslFilterType {
    /**
     * Names of files inside the glsl folder.
     */
    public String vertexShaderFile;
    public String fragmentShaderFile;
    /**
     * May be null; GlslFilter then adds no images.
     */
    public String[] imageFiles;

    @Override
    public String getVertexShaderFile() {
        return vertexShaderFile;
    }

    @Override
    public String getFragmentShaderFile() {
        return fragmentShaderFile;
    }
}

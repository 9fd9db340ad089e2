package com.lemon.faceu.openglfilter.gpuimage.param;

import java.util.Map;

/**
 * A filter given by its fragment shader, its images (files of the effect folder, bound as
 * inputImageTexture2, 3, ...) and float uniforms set by name.
 */
public class ParamConfig {
    public String fragmentShader;
    public String[] imageFiles;
    /**
     * May be null; ParamFilter then sets no uniforms.
     */
    public Map<String, Float> params;
}

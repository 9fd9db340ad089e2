package com.lemon.faceu.openglfilter.gpuimage.shader;

import com.lemon.faceu.openglfilter.gpuimage.env.EnvFilter;

/**
 * A filter written by the filter's own shaders, with the images its folder names as textures;
 * layer tells the angel (1) and devil (2) halves of a two-faced filter from plain ones (0).
 */
public class ShaderFilter extends EnvFilter {
    /**
     * Set after construction; left at 0, it is a plain filter.
     */
    public int layer;

    /**
     * uniforms is handed to EnvFilter unchanged.
     */
    public ShaderFilter(String dirPath, String vertexShader, String fragmentShader, String[] uniforms) {
        super(dirPath, vertexShader, fragmentShader, uniforms);
    }
}

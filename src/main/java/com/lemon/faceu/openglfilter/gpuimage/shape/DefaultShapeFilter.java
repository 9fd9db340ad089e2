/*
 * Builds a filter from a shape config, using its fragment shader over the pass-through vertex
 * shader, with its images registered as file images. The images are decoded by an explicit
 * prepare() or, at the latest, in onInit before the base init runs.
 */
package com.lemon.faceu.openglfilter.gpuimage.shape;

import com.lemon.faceu.openglfilter.gpuimage.base.BaseFilter;

/**
 * Draws through the shape's shader with its images; prepare() decodes the images.
 */
public class DefaultShapeFilter extends BaseFilter {
    protected final ShapeConfig config;
    boolean prepared;

    public DefaultShapeFilter(String folder, ShapeConfig config) {
        super(folder, NO_FILTER_VERTEX_SHADER, config.fragmentShader);
        this.config = config;
        if (config.imageFiles != null) {
            for (String file : config.imageFiles) {
                addFileImage(file);
            }
        }
    }

    public void prepare() {
        prepareResources();
        prepared = true;
    }

    @Override
    public void onInit() {
        // prepared is never reset, so the images are decoded at most once by this path.
        if (!prepared) {
            prepare();
        }
        super.onInit();
    }
}

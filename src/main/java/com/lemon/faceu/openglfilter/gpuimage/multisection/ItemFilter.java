/*
 * Draws through a FilterItem's fragment shader with its images. The images are decoded once,
 * either early through prepare() or lazily in onInit, and prepared records which happened.
 */
package com.lemon.faceu.openglfilter.gpuimage.multisection;

import com.lemon.faceu.openglfilter.gpuimage.base.BaseFilter;

/**
 * Draws through the shader of a FilterItem with its images; prepare() decodes the images.
 */
public class ItemFilter extends BaseFilter {
    boolean prepared;

    public ItemFilter(String folder, FilterItem item) {
        super(folder, NO_FILTER_VERTEX_SHADER, item.fragmentShader);
        if (item.imageFiles != null) {
            for (String file : item.imageFiles) {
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
        // An earlier prepare() call keeps onInit from decoding the images a second time.
        if (!prepared) {
            prepare();
        }
        super.onInit();
    }
}

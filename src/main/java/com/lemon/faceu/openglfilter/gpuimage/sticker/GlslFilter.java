/*
 * Builds a base filter from a vertex and a fragment shader file of glslFolder plus the images
 * named in params, all decoded in the constructor and ready before onInit.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

import com.lemon.faceu.openglfilter.gpuimage.base.BaseFilter;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Draws through shaders read from the effect's glsl folder; a shader that cannot be read leaves
 * the filter copying its input.
 */
public class GlslFilter extends BaseFilter {
    private static final String TAG = "GlslFilter";

    public GlslFilter(GlslParams params, String folder, String glslFolder) {
        super(folder,
                readShader(glslFolder, params.getVertexShaderFile(), NO_FILTER_VERTEX_SHADER),
                readShader(glslFolder, params.getFragmentShaderFile(), NO_FILTER_FRAGMENT_SHADER));
        if (params.imageFiles != null) {
            for (String file : params.imageFiles) {
                addFileImage(file);
            }
        }
        prepareResources();
    }

    static String readShader(String folder, String file, String fallback) {
        // An empty file name selects the pass-through shader without touching the disk.
        if (StringUtils.isEmpty(file)) {
            return fallback;
        }
        try {
            return FileUtils.readString(new FileInputStream(folder + "/" + file), true);
        } catch (IOException e) {
            Logger.e(TAG, "read shader " + file + " failed: " + e.getMessage());
            return fallback;
        }
    }
}

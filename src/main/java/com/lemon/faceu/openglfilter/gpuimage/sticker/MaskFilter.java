/*
 * Shader filter that mixes one mask image of the effect folder into the input. The mask is decoded
 * in the constructor; the intensity uniform is located in onInit and set on every draw.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.base.BaseFilter;

/**
 * Mixes a mask image over the input by the mask's alpha times its intensity.
 */
public class MaskFilter extends BaseFilter {
    static final String MASK_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform lowp float intensity;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 mask = texture2D(inputImageTexture2, vec2(textureCoordinate.x, 1.0 - textureCoordinate.y));\n" +
            "    gl_FragColor = vec4(mix(color.rgb, mask.rgb, mask.a * intensity), color.a);\n" +
            "}";

    final float intensity;
    /**
     * Stays -1 until onInit looks it up.
     */
    int intensityLocation = -1;

    public MaskFilter(String folder, MaskParams params) {
        super(folder, NO_FILTER_VERTEX_SHADER, MASK_FRAGMENT_SHADER);
        // Intensity is fixed per instance; changing it needs a new filter.
        this.intensity = params.intensity;
        addFileImage(params.maskImage);
        prepareResources();
    }

    @Override
    public void onInit() {
        super.onInit();
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    protected void onSetUniforms(int index) {
        super.onSetUniforms(index);
        setFloat(intensityLocation, intensity);
    }
}

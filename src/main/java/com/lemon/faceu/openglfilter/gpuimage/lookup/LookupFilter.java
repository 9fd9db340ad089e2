/*
 * Recolours the picture through a lookup image. The constructor copies intensity and filterType
 * from the config, adds the lookup image if one is named, and loads resources at once. onInit
 * finds the intensity uniform, and every draw sets it, so the shader blends the mapped colour with
 * the original.
 */
package com.lemon.faceu.openglfilter.gpuimage.lookup;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.base.BaseFilter;

/**
 * Maps every colour through a 512x512 lookup image (an 8x8 grid of 64x64 blue slices) and mixes
 * the result into the picture by the configured intensity.
 */
public class LookupFilter extends BaseFilter {
    /**
     * Blue picks the slice and red/green the position inside it, inset half a texel. For example,
     * blue 0.5 gives 31.5. floor 31 selects slice (x 7, y 3) and ceil 32 selects slice (x 0, y 4),
     * and the two samples are mixed by fract 0.5. Smooth blue steps therefore interpolate between
     * neighbouring slices instead of jumping.
     */
    static final String LOOKUP_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform lowp float intensity;\n" +
            "void main() {\n" +
            "    highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    highp float blueColor = textureColor.b * 63.0;\n" +
            "    highp vec2 quad1;\n" +
            "    quad1.y = floor(floor(blueColor) / 8.0);\n" +
            "    quad1.x = floor(blueColor) - (quad1.y * 8.0);\n" +
            "    highp vec2 quad2;\n" +
            "    quad2.y = floor(ceil(blueColor) / 8.0);\n" +
            "    quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n" +
            "    highp vec2 texPos1;\n" +
            "    texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);\n" +
            "    texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);\n" +
            "    highp vec2 texPos2;\n" +
            "    texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);\n" +
            "    texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);\n" +
            "    lowp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);\n" +
            "    lowp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);\n" +
            "    lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n" +
            "    gl_FragColor = mix(textureColor, vec4(newColor.rgb, textureColor.w), intensity);\n" +
            "}";

    protected float intensity;
    protected int filterType;
    int intensityLocation = -1;

    public LookupFilter(String dirPath, LookupConfig config) {
        super(dirPath, NO_FILTER_VERTEX_SHADER, LOOKUP_FRAGMENT_SHADER);
        this.intensity = config.intensity;
        this.filterType = config.filterType;
        // A null or empty lookup name adds no image.
        if (config.lookupImage != null && config.lookupImage.length() > 0) {
            addFileImage(config.lookupImage);
        }
        // Resources are prepared here in the constructor, before the filter is ever initialized.
        prepareResources();
    }

    /** Whether the effect waits for a face trigger, which the environment filters then share. */
    public boolean isFilterTypeSet() {
        // Any value of 0 or more counts as a trigger; -1, the LookupConfig default, means none.
        return filterType >= 0;
    }

    public int getFilterType() {
        return filterType;
    }

    @Override
    public void onInit() {
        super.onInit();
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    protected void onSetUniforms(int index) {
        super.onSetUniforms(index);
        if (intensityLocation != -1) {
            // The uniform is set on every draw. Intensity 0 leaves the picture unchanged, 1 gives
            // the full lookup colour and 0.5 lands halfway.
            setFloat(intensityLocation, intensity);
        }
    }
}

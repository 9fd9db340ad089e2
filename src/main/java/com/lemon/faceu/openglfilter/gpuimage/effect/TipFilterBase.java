package com.lemon.faceu.openglfilter.gpuimage.effect;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.base.BaseFilter;

/**
 * Lays a tip image over the frame while fewer faces are in view than the effect needs. With N
 * faces in view the tip shown is getTipIndices()[N] (the last entry for more faces).
 */
public abstract class TipFilterBase extends BaseFilter {
    static final String TIP_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform sampler2D inputImageTexture3;\n" +
            "uniform int tipIndex;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 tip = vec4(0.0);\n" +
            "    if (tipIndex == 0) {\n" +
            "        tip = texture2D(inputImageTexture2, textureCoordinate);\n" +
            "    } else if (tipIndex == 1) {\n" +
            "        tip = texture2D(inputImageTexture3, textureCoordinate);\n" +
            "    }\n" +
            "    gl_FragColor = vec4(mix(color.rgb, tip.rgb, tip.a), color.a);\n" +
            "}";

    /**
     * The shader only handles tips 0 and 1, read from the second and third textures.
     */
    int tipIndexLocation = -1;

    public TipFilterBase() {
        super(null, NO_FILTER_VERTEX_SHADER, TIP_FRAGMENT_SHADER);
    }

    protected abstract int getTipCount();

    protected abstract int getRequiredFaceCount();

    protected abstract int[] getTipIndices();

    /**
     * The tip to show now, or -1 when enough faces are in view.
     */
    public int getCurrentTip() {
        int faceCount = faceData.faceCount;
        if (faceCount >= getRequiredFaceCount()) {
            return -1;
        }
        int[] indices = getTipIndices();
        // More faces than entries reuse the last one; indices {0, 1} with 3 faces gives 1.
        int tip = indices[Math.min(faceCount, indices.length - 1)];
        // An index past getTipCount() shows no tip.
        return tip < getTipCount() ? tip : -1;
    }

    @Override
    public void onInit() {
        // Resources are prepared only on the first init, so a later init keeps the images already
        // loaded.
        if (images.isEmpty()) {
            prepareResources();
        }
        super.onInit();
        tipIndexLocation = GLES20.glGetUniformLocation(getProgram(), "tipIndex");
    }

    @Override
    protected void onDraw(int textureId) {
        super.onDraw(textureId);
        // -1 matches neither branch of the shader, so the frame passes through with no tip drawn.
        setInt(tipIndexLocation, getCurrentTip());
    }
}

/*
 * Smooths the picture in one GPU pass. The shader averages each pixel with its 24 neighbours on a
 * 5x5 grid, weighting each neighbour by how close its colour is to the centre. onDrawArraysPre
 * gives the shader its step between taps, worked out from the output size.
 */
package com.lemon.faceu.openglfilter.gpuimage.beauty;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;

/**
 * Smooths the skin: each pixel is averaged with the neighbours of a like colour (a small
 * bilateral blur), so edges stay sharp while flat areas lose their blemishes, then lightened a
 * little.
 */
public class BeautyFilter extends GPUImageBaseFilter {
    /**
     * A neighbour's weight falls linearly with its RGB distance from the centre: a distance of 0.1
     * gives 0.6, and 0.25 or more gives 0. The centre always counts 1, so weights never reaches 0
     * and the division is defined. The 1.04 lift is clamped at 1.
     */
    static final String BEAUTY_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 singleStepOffset;\n" +
            "void main() {\n" +
            "    vec4 centre = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = centre.rgb;\n" +
            "    float weights = 1.0;\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            if (x == 0 && y == 0) continue;\n" +
            "            vec3 c = texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * singleStepOffset).rgb;\n" +
            "            float w = 1.0 - min(distance(c, centre.rgb) * 4.0, 1.0);\n" +
            "            sum += c * w;\n" +
            "            weights += w;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 smooth = sum / weights;\n" +
            "    gl_FragColor = vec4(min(smooth * 1.04, vec3(1.0)), centre.a);\n" +
            "}";

    int offsetLocation = -1;

    public BeautyFilter() {
        super(NO_FILTER_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // This is -1 when the linked program has no active singleStepOffset, and then no offset is
        // ever set.
        offsetLocation = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        super.onDrawArraysPre(textureId);
        // Skipping the call until the output size is known avoids dividing by zero.
        if (offsetLocation != -1 && outputWidth > 0 && outputHeight > 0) {
            // Taps are two pixels apart in texture coordinates. With an output 720 wide, the x
            // step is 2/720 ≈ 0.0028, so the outer taps reach four pixels from the centre.
            GLES20.glUniform2f(offsetLocation, 2.0f / outputWidth, 2.0f / outputHeight);
        }
    }
}

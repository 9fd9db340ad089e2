/*
 * Applies up to 16 local warps per frame, each centred on a face landmark named by the config. The
 * constructor keeps at most MAX_ITEMS items, and onInit looks up the uniform locations once the
 * program exists. Each onSetUniforms turns the items of faces present in the frame into packed
 * uniform arrays, scaling each strength by the level that setIntensity gave its feature. The
 * shader then moves each pixel's sample point in turn for every item in range.
 */
package com.lemon.faceu.openglfilter.gpuimage.distortion;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.base.BaseFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Warps the faces: for each item of the config the texture is sampled from a point moved against
 * the item's direction, most at its landmark and not at all at its radius. Items of faces not in
 * view are left out.
 */
public class DistortionFilter extends BaseFilter implements IntensityAdjustable {
    /**
     * Sets both the shader's array sizes and the number of items kept, so changing it changes both
     * together.
     */
    static final int MAX_ITEMS = 16;
    /**
     * Worked example for one item: at the landmark w = 1, so the sample moves by strength ×
     * radius; halfway to the radius w = 0.5 and it moves a quarter of that; at the radius it does
     * not move. The y distance is scaled by height / width so the region is round on screen. A
     * zero direction falls back to pointing away from the landmark, which pulls samples toward it.
     */
    static final String DISTORTION_FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform int itemCount;\n" +
            "uniform float aspectRatio;\n" +
            "uniform vec2 centers[" + MAX_ITEMS + "];\n" +
            "uniform vec2 directions[" + MAX_ITEMS + "];\n" +
            "uniform float radii[" + MAX_ITEMS + "];\n" +
            "uniform float strengths[" + MAX_ITEMS + "];\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 coord = textureCoordinate;\n" +
            "    for (int i = 0; i < " + MAX_ITEMS + "; i++) {\n" +
            "        if (i >= itemCount) break;\n" +
            "        vec2 d = (coord - centers[i]) * vec2(1.0, aspectRatio);\n" +
            "        float dist = length(d);\n" +
            "        if (dist < radii[i]) {\n" +
            "            float w = 1.0 - dist / radii[i];\n" +
            "            vec2 dir = length(directions[i]) > 0.0 ? directions[i] : normalize(d + 0.00001);\n" +
            "            coord -= dir * w * w * strengths[i] * radii[i];\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = texture2D(inputImageTexture, coord);\n" +
            "}";

    /**
     * Copied from the config once, so later changes to config.items are not seen.
     */
    final List<DistortionConfig.DistortionItem> items = new ArrayList<>();
    /**
     * Each location stays -1 until onInit runs.
     */
    int itemCountLocation = -1;
    int aspectLocation = -1;
    int centersLocation = -1;
    int directionsLocation = -1;
    int radiiLocation = -1;
    int strengthsLocation = -1;

    /** The level of each face feature, 0..100; an item of a feature is as strong as its level. */
    final int[] featureLevels = {100, 100, 100, 100, 100, 100, 100};

    public DistortionFilter(String folder, DistortionConfig config) {
        super(folder, NO_FILTER_VERTEX_SHADER, DISTORTION_FRAGMENT_SHADER);
        if (config.items != null) {
            // Items past the sixteenth are dropped, and a null item list leaves the filter with
            // none.
            for (int i = 0; i < config.items.size() && i < MAX_ITEMS; i++) {
                items.add(config.items.get(i));
            }
        }
    }

    @Override
    public void setIntensity(int feature, int level) {
        if (feature >= 0 && feature < featureLevels.length) {
            // Clamped to 0..100, so 150 becomes 100. An unknown feature index is ignored.
            featureLevels[feature] = Math.max(0, Math.min(100, level));
        }
    }

    @Override
    public void onInit() {
        // super.onInit must link the program before the locations can be looked up.
        super.onInit();
        int program = getProgram();
        itemCountLocation = GLES20.glGetUniformLocation(program, "itemCount");
        aspectLocation = GLES20.glGetUniformLocation(program, "aspectRatio");
        centersLocation = GLES20.glGetUniformLocation(program, "centers");
        directionsLocation = GLES20.glGetUniformLocation(program, "directions");
        radiiLocation = GLES20.glGetUniformLocation(program, "radii");
        strengthsLocation = GLES20.glGetUniformLocation(program, "strengths");
    }

    @Override
    protected void onSetUniforms(int index) {
        super.onSetUniforms(index);
        float[] centers = new float[MAX_ITEMS * 2];
        float[] directions = new float[MAX_ITEMS * 2];
        float[] radii = new float[MAX_ITEMS];
        float[] strengths = new float[MAX_ITEMS];
        int count = 0;
        for (DistortionConfig.DistortionItem item : items) {
            // Items of faces not detected this frame are skipped and the rest are packed from slot
            // 0, so itemCount stays equal to the number of filled slots.
            if (item.faceIndex >= faceData.faceCount) {
                continue;
            }
            PointF p = faceData.getLandmarks(item.faceIndex)[item.pointIndex];
            // Pixel landmarks become texture coordinates with y flipped. For example, (360, 320)
            // in a 720 × 1280 output gives (0.5, 0.75).
            centers[count * 2] = p.x / outputWidth;
            centers[count * 2 + 1] = 1.0f - p.y / outputHeight;
            directions[count * 2] = item.dx;
            directions[count * 2 + 1] = item.dy;
            radii[count] = item.radius;
            // Items with no valid feature keep their full strength. A strength of 0.2 at level 50
            // gives 0.1.
            strengths[count] = item.feature >= 0 && item.feature < featureLevels.length
                    ? item.strength * featureLevels[item.feature] / 100f : item.strength;
            count++;
        }
        setInt(itemCountLocation, count);
        // Height over width, or 1 while the output width is 0, to avoid dividing by zero.
        setFloat(aspectLocation, outputWidth > 0 ? (float) outputHeight / outputWidth : 1f);
        // All MAX_ITEMS slots are sent. The unused ones hold zeros, and the shader stops at
        // itemCount before reaching them.
        GLES20.glUniform2fv(centersLocation, MAX_ITEMS, centers, 0);
        GLES20.glUniform2fv(directionsLocation, MAX_ITEMS, directions, 0);
        GLES20.glUniform1fv(radiiLocation, MAX_ITEMS, radii, 0);
        GLES20.glUniform1fv(strengthsLocation, MAX_ITEMS, strengths, 0);
    }
}

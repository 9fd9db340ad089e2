/*
 * Picks one of four fixed tables by rotation, copies it, and optionally mirrors every s and/or t
 * value. Each table is four (s, t) pairs in the vertex order of the quad.
 */
package com.lemon.faceu.openglfilter.gpuimage.util;

import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;

/**
 * Texture coordinates for the quad of DebugConfig.cubeVertices, rotated and flipped.
 */
public class TextureCoordUtil {

    public static final float[] TEXTURE_NORMAL = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    public static final float[] TEXTURE_ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    public static final float[] TEXTURE_ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    public static final float[] TEXTURE_ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    public static float[] getTextureCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] rotated;
        switch (rotation) {
            case ROTATION_90:
                rotated = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                rotated = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                rotated = TEXTURE_ROTATED_270;
                break;
            case NORMAL:
            // Any other value falls back to the unrotated table; a null rotation throws
            // NullPointerException at the switch.
            default:
                rotated = TEXTURE_NORMAL;
                break;
        }
        // Cloning keeps the flips below from changing the shared static tables.
        float[] coords = rotated.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = flip(coords[i]);
            }
            if (flipVertical) {
                coords[i + 1] = flip(coords[i + 1]);
            }
        }
        return coords;
    }

    /**
     * Swaps 0 and 1; any other value would become 0, but the tables hold only 0 and 1. For
     * example, TEXTURE_NORMAL with flipVertical becomes 0,0, 1,0, 0,1, 1,1.
     */
    private static float flip(final float i) {
        return i == 0.0f ? 1.0f : 0.0f;
    }
}

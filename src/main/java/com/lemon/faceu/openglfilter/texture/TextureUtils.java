package com.lemon.faceu.openglfilter.texture;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;

/**
 * Textures that camera frames are received into.
 */
public class TextureUtils {
    /**
     * A new external OES texture, for a SurfaceTexture of the camera.
     */
    public static int createOesTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        // The OES target is left unbound; the caller owns the texture and deletes it.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return textures[0];
    }
}

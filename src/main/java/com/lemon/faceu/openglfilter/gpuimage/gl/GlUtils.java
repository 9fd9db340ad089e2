/*
 * Wraps the GLES20 calls that the filters repeat: compiling shaders and linking them into a
 * program, binding textures with the filtering they expect, uploading bitmaps or RGBA buffers into
 * new or existing textures, and attaching a texture to a frame buffer. Shader and program failures
 * are logged and reported as 0 rather than thrown. Each texture helper unbinds what it bound
 * before returning, so callers start from texture and frame buffer 0. Every call needs a current
 * GL context on the calling thread.
 */
package com.lemon.faceu.openglfilter.gpuimage.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.Buffer;

/**
 * Shader, program and texture helpers of the filter library.
 */
public class GlUtils {
    private static final String TAG = "GlUtils";

    /**
     * Returns the shader id, or 0 after logging the compile log and deleting the shader. type is
     * GL_VERTEX_SHADER or GL_FRAGMENT_SHADER.
     */
    public static int loadShader(String source, int type) {
        int[] compiled = new int[1];
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Compiles and links both shaders; 0 when either fails.
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShader == 0) {
            // The vertex shader is deleted here so a failed fragment compile leaves no shader
            // behind.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] link = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, link, 0);
        // Deleting attached shaders only flags them for deletion, and GL frees them with the
        // program, so they need no further tracking.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // A failed link logs the program info log and deletes the program.
        if (link[0] <= 0) {
            Log.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    public static void bindTexture(int target, int textureId) {
        GLES20.glBindTexture(target, textureId);
        // Parameters are skipped for id 0, where they would land on the default texture. Linear
        // filtering without mipmaps, plus clamp-to-edge, lets textures of any size be sampled
        // under OpenGL ES 2.0.
        if (textureId != 0) {
            GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    /**
     * Ids of -1 and 0 name no texture and are ignored.
     */
    public static void deleteTexture(int textureId) {
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }

    /**
     * Uploads the bitmap into textureId, or into a new texture when textureId is -1; an existing
     * texture is reallocated to the bitmap's size. Returns the texture id.
     */
    public static int loadBitmapTexture(Bitmap bitmap, int textureId, boolean recycle) {
        if (bitmap == null) {
            // A null bitmap changes nothing and returns the id given, which may still be -1.
            return textureId;
        }
        if (textureId == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            textureId = textures[0];
        } else {
            // An existing texture keeps the parameters it already has; only new textures get them
            // from bindTexture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Recycling happens after the upload, and when recycle is true the caller must not use the
        // bitmap afterwards.
        if (recycle) {
            bitmap.recycle();
        }
        return textureId;
    }

    /**
     * Uploads RGBA pixels of width x height into textureId, or into a new texture when textureId
     * is -1. Returns the texture id.
     */
    public static int loadRgbaBufferTexture(Buffer data, int width, int height, int textureId) {
        if (textureId == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
            textureId = textures[0];
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // Replaces pixels without reallocating, so the texture must already be at least width
            // × height. In both branches, data must hold width × height × 4 bytes.
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureId;
    }

    /**
     * Gives the texture an RGBA image of width x height and makes it the color of the frame
     * buffer.
     */
    public static void attachTextureToFramebuffer(int frameBuffer, int textureId, int width, int height) {
        bindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Null data allocates storage only, so the frame buffer's contents are undefined until it
        // is drawn to or cleared.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}

/*
 * Draws the input through the base filter, then the frame sequence of each part on every detected
 * face, blended over the result. All parts share one part program: addPart binds a new part's
 * attribute and uniform locations at once if that program exists, and otherwise onInit binds every
 * part after loading it. The projection maps pixel coordinates centred on the output; it is
 * rebuilt on each size change and passed to every part draw. onRelease rewinds and stops the
 * parts, while onDestroy destroys them and deletes the program.
 */
package com.lemon.faceu.openglfilter.gpuimage.sequence;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Draws the input, then the frame sequences of its parts on every face in view, blended over it.
 * Sticker coordinates are pixels with the origin at the centre and y up.
 */
public class MultiPartFilter extends GPUImageBaseFilter {
    static final String PART_VERTEX_SHADER = "" +
            "uniform mat4 mvpMatrix;\n" +
            "attribute vec3 partPosition;\n" +
            "attribute vec2 partTexCoord;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = mvpMatrix * vec4(partPosition, 1.0);\n" +
            "    textureCoordinate = partTexCoord;\n" +
            "}";

    static final String PART_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D partTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(partTexture, textureCoordinate);\n" +
            "}";

    /**
     * Draw order per face: a later part is drawn over the earlier ones.
     */
    final List<FrameSequenceRenderer> parts = new ArrayList<>();
    /**
     * Stays 0 until onInit loads the program and again after onDestroy; addPart checks it to tell
     * whether locations can be bound yet.
     */
    int partProgram;
    final float[] projMatrix = new float[16];

    public void addPart(FrameSequenceRenderer part) {
        parts.add(part);
        // Before onInit there is no program to query, so binding waits for onInit's loop.
        if (partProgram != 0) {
            bindLocations(part);
        }
    }

    public List<FrameSequenceRenderer> getParts() {
        return parts;
    }

    /**
     * Detaches parts that other filters still draw, so that releasing this one leaves them be.
     */
    public void removeParts(Collection<FrameSequenceRenderer> shared) {
        // Must run before onDestroy, which destroys only what is still in this list; removeAll
        // drops every occurrence of each given part.
        parts.removeAll(shared);
    }

    @Override
    public boolean isActive() {
        return !parts.isEmpty();
    }

    @Override
    public void onInit() {
        super.onInit();
        partProgram = GlUtils.loadProgram(PART_VERTEX_SHADER, PART_FRAGMENT_SHADER);
        for (FrameSequenceRenderer part : parts) {
            bindLocations(part);
        }
    }

    void bindLocations(FrameSequenceRenderer part) {
        part.setLocations(GLES20.glGetAttribLocation(partProgram, "partPosition"),
                GLES20.glGetAttribLocation(partProgram, "partTexCoord"),
                GLES20.glGetUniformLocation(partProgram, "partTexture"),
                GLES20.glGetUniformLocation(partProgram, "mvpMatrix"));
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        if (width <= 0 || height <= 0) {
            return;
        }
        // For a 720x1280 output, x spans -360..360 and y spans -640..640, so one unit is one
        // pixel. A zero or negative size returns early and keeps the previous matrix.
        Matrix.orthoM(projMatrix, 0, -width / 2f, width / 2f, -height / 2f, height / 2f, -1000f, 1000f);
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.draw(textureId, cubeBuffer, textureBuffer);
        // The base draw has already run, so with no parts or faces the plain input still shows.
        if (!isInitialized() || parts.isEmpty() || faceData.faceCount == 0) {
            return;
        }
        GLES20.glUseProgram(partProgram);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colours are added in full and the destination is scaled by one minus source
        // alpha, which expects part textures with colours already multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        int position = GLES20.glGetAttribLocation(partProgram, "partPosition");
        int texCoord = GLES20.glGetAttribLocation(partProgram, "partTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Also bounded by faces.length, so a faceCount above the array size cannot index past it.
        for (int i = 0; i < faceData.faceCount && i < faceData.faces.length; i++) {
            for (FrameSequenceRenderer part : parts) {
                // Params are set again before every draw because the same part object is drawn
                // once per face.
                part.setParams(outputWidth, outputHeight, 1.0f, 0.0f, 1.0f);
                part.draw(faceData, faceData.faces[i], projMatrix);
            }
        }
        // Arrays and blending are switched off so later filters in the chain do not inherit them.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Stops the parts (clock and sound) when the filter leaves the chain; they play from their
     * start when it comes back.
     */
    @Override
    public void onRelease() {
        for (FrameSequenceRenderer part : parts) {
            part.restart();
            part.stopPlayback();
        }
    }

    @Override
    public void onDestroy() {
        for (FrameSequenceRenderer part : parts) {
            part.destroy();
        }
        // The guard keeps a second destroy, or a destroy without init, from deleting program 0.
        if (partProgram != 0) {
            GLES20.glDeleteProgram(partProgram);
            partProgram = 0;
        }
        super.onDestroy();
    }
}

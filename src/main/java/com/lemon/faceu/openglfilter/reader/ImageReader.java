package com.lemon.faceu.openglfilter.reader;

import android.opengl.EGLContext;

import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * Reads textures of a shared GL context back into memory on a thread of its own and hands the
 * pixels to its listener.
 */
public interface ImageReader {

    interface FrameListener {
        /**
         * The buffer holds RGBA rows of stride pixels; it is reused, so the listener copies what
         * it keeps.
         */
        void onFrameAvailable(long timestamp, ByteBuffer buffer, int stride, int width, int height, Rotation rotation);
    }

    /**
     * sharedContext is the context whose textures requestFrame names; width and height are the
     * size of the frames read.
     */
    void startRecording(EGLContext sharedContext, int width, int height);

    /**
     * Stops reading; frames requested later are not read.
     */
    void stopRecording();

    /**
     * Called on the reader's thread, not the caller's.
     */
    void setListener(FrameListener listener);

    /**
     * Asks for the texture to be read; the semaphore is released once it has been drawn and the
     * texture may be written again. normalCoords false reads it upside down.
     */
    Semaphore requestFrame(int textureId, long timestamp, boolean normalCoords);
}

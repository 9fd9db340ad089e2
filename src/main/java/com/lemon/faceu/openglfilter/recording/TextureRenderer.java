/*
 * Renders frames that arrive on a SurfaceTexture through a GpuFilter onto the target surface,
 * using the render thread inherited from SurfaceRenderer. onInit creates an external OES texture,
 * wraps it in the SurfaceTexture and hands that to the FrameListener so a producer can feed it.
 * onFrameAvailable, called on another thread, only sets a flag under this object's monitor. Each
 * drawFrame consumes that flag, latches the newest image and its transform matrix, runs any queued
 * filter changes, then draws a full-screen quad through the filter. All of drawFrame sits inside
 * an optional FrameReader enter/exit bracket.
 */
package com.lemon.faceu.openglfilter.recording;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;

import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.openglfilter.compose.FrameReader;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;
import com.lemon.faceu.openglfilter.gpuimage.multisection.NestedFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.filter.FilterOptions;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.TaskQueue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class TextureRenderer extends SurfaceRenderer implements SurfaceTexture.OnFrameAvailableListener {
    private final static String TAG = "TextureSurfaceRenderer";

    public TextureRenderer(Object surface, int width, int height, int intervalMillis) {
        super(surface, intervalMillis);
        // The check runs after super, so a bad surface type is reported before a low API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            throw new RuntimeException("ApiLevel is low than 15");
        }
        this.width = width;
        this.height = height;

        // A default filter group is used until setFilter replaces it.
        filter = new NestedFilterGroup();
        filter.addFilter(new FilterOptions());

        // Coords
        vertexBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Each buffer is direct and in native byte order, sized 8 floats times 4 bytes = 32 bytes,
        // and rewound to position 0 so it is read from the start.
        vertexBuffer.put(VERTEX_COORDS).position(0);

        // Texture
        texBuffer = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texBuffer.put(TEXTURE_COORDS).position(0);

        // Filled with a 4x4 matrix by SurfaceTexture.getTransformMatrix on each drawn frame.
        transformMatrix = new float[16];
    }

    public void setFrameReader(FrameReader frameReader) {
        this.frameReader = frameReader;
    }

    public void setFrameListener(FrameListener listener) {
        this.frameListener = listener;
    }


    public void setFilter(final GpuFilter filter) {
        // The swap is queued rather than done here because init and onOutputSizeChanged need the
        // GL context, which is current only on the render thread; runQueue.runAll in drawFrame
        // applies it.
        runQueue.add(new Runnable() {

            @Override
            public void run() {
                TextureRenderer.this.filter = filter;
                TextureRenderer.this.filter.init();
                TextureRenderer.this.filter.onOutputSizeChanged(width, height);
            }
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        synchronized (this) {
            if(DebugConfig.DEBUG) {
                Logger.d(TAG, "onFrameAvailable, frame cnt: " + (++frameCount));
            }

            frameAvailable = true;
        }

    }

    @Override
    protected boolean drawFrame() {
        if(frameReader != null) {
            if(DebugConfig.DEBUG) {
                Logger.d(TAG, "try enter reader");
            }
            // Entered before the frame check, so each return path below has to call exitReader.
            frameReader.enterReader();
            if(DebugConfig.DEBUG) {
                Logger.d(TAG, "enter reader");
            }
        }
        synchronized (this) {
            boolean succ = frameAvailable;
            if(frameAvailable) {

                // updateTexImage latches the newest image into the OES texture, so several
                // arrivals since the last draw collapse into one.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
                frameAvailable = false;
            }

            if(!succ) {
                if(frameReader != null) {
                    frameReader.exitReader();
                }
                // Returning false makes the base loop skip eglSwapBuffers.
                return false;
            }
        }

        if(DebugConfig.DEBUG) {
            Logger.d(TAG, "draw frame: " + frameCount);
        }

        GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        if(frameListener != null) {
            frameListener.onBeforeDraw();
        }

        // Queued filter swaps run just before drawing, so a new filter is initialised on this
        // thread and used for this very frame.
        runQueue.runAll();
        filter.setTransformMatrix(transformMatrix);
        filter.draw(textureId, -1, vertexBuffer, texBuffer);

        if(frameReader != null) {
            if(DebugConfig.DEBUG) {
                Logger.d(TAG, "exit reader");
            }
            frameReader.exitReader();
        }

        return true;

    }

    @Override
    protected void onInit() {
        // The texture and SurfaceTexture are created here, on the render thread with the context
        // current, not in the constructor.
        createTexture();

        filter.init();
        filter.onOutputSizeChanged(width, height);
    }

    @Override
    protected void onRelease() {
        // Runs before the base class releases EGL, so the texture and filter are deleted while the
        // context is still current.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        filter.destroy();

        // The listener is detached before release so no further frame callbacks reach this
        // renderer.
        surfaceTexture.setOnFrameAvailableListener(null);
        surfaceTexture.release();
    }

    @Override
    public void stop() {
        super.stop();
        if(frameReader != null) {
            frameReader.stop();
        }
    }

    void createTexture() {
        int[] textures = new int[1];

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("Texture generate");

        textureId = textures[0];
        if(DebugConfig.DEBUG) {
            Logger.d(TAG, "textures[0]: " + textures[0]);
        }

        // SurfaceTexture frames can only be sampled through the GL_TEXTURE_EXTERNAL_OES target.
        GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        checkGlError("Texture bind");

        surfaceTexture = new SurfaceTexture(textures[0]);
        surfaceTexture.setOnFrameAvailableListener(this);

        if(frameListener != null) {
            // The SurfaceTexture is offered to the listener only once it is bound to the texture
            // and has its frame listener set.
            frameListener.onTextureReady(surfaceTexture);
        }

        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glDisable(GL10.GL_DEPTH_TEST);
    }

    void checkGlError(String op) {
        int error;
        // Loops because GL may hold several error flags and each glGetError call clears one.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Logger.e(TAG, op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }


    FloatBuffer vertexBuffer;
    FloatBuffer texBuffer;
    SurfaceTexture surfaceTexture;
    FrameListener frameListener;

    float[] transformMatrix;

    int textureId = -1;
    boolean frameAvailable = false;
    int frameCount = 0;

    final TaskQueue runQueue = new TaskQueue();
    int width;
    int height;

    GpuFilter filter;

    FrameReader frameReader;

    public interface FrameListener {
        void onBeforeDraw();
        void onTextureReady(SurfaceTexture texture);
    }

    /**
     * A full-screen quad in clip space with two floats per vertex; TEXTURE_COORDS lists the
     * matching corners in the same order.
     */
    static final float[] VERTEX_COORDS = {
            -1.0f, -1.0f, // left bottom
            1.0f, -1.0f,  // right bottom
            -1.0f, 1.0f,  // left top
            1.0f, 1.0f,   // right top
    };

    static final float[] TEXTURE_COORDS = {
            0.0f, 0.0f,     // left bottom
            1.0f, 0.0f,     // right bottom
            0.0f, 1.0f,     // left top
            1.0f, 1.0f      // right top
    };

}

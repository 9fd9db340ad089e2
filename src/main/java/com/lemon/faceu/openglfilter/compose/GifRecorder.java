/*
 * Records GL textures into a video-only file. Frames are drawn onto a VideoEncoder input surface,
 * and its output goes through MediaMuxerWrapper. The constructor works out an encode size cropped
 * to the GL aspect ratio and builds the muxer, encoder and renderer. start resets the
 * frame-selection state. drawFrame thins frames to the target rate and stamps each kept frame with
 * a fixed time step rather than its capture time. stop tears everything down once; afterwards
 * drawFrame draws nothing and returns null.
 */
package com.lemon.faceu.openglfilter.compose;

import com.lemon.faceu.openglfilter.config.FeatureConfig;
import com.lemon.faceu.openglfilter.render.GlRenderer;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureCoordUtil;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.Semaphore;

public class GifRecorder implements Recorder {

    private static final String TAG = "GifRecoder";
    GlRenderer glRenderer;

    VideoEncoder videoEncoder;
    MediaMuxerWrapper muxer;

    File outputFile;

    boolean recording = false;
    final FloatBuffer vertexBuffer;
    final FloatBuffer textureBuffer;
    /**
     * Chosen by drawFrame instead of textureBuffer when the caller reports the input size as
     * rotated.
     */
    final FloatBuffer flippedTextureBuffer;

    /**
     * Four x,y corners spanning clip space from -1 to 1, so the texture fills the whole encoder
     * surface.
     */
    static final float[] QUAD_VERTICES = new float[]{
            -1.f, -1.f, 1.f, -1.f, -1.f, 1.f, 1.f, 1.f
    };
    int frameRate;
    /**
     * Minimum capture-time gap between kept frames.
     */
    long frameIntervalNs;
    /**
     * Fixed presentation-time step added for each kept frame.
     */
    long frameDurationNs;
    /**
     * -1 means no frame has been kept since start.
     */
    long lastFrameTimeNs;
    long presentationTimeNs;
    int frameCount;

    public GifRecorder(File outputFile, int previewWidth, int previewHeight,
                       Rotation rotation) throws IOException {
        // Defaults are a 480x480 GL target, 100 ms per frame and 5 frames per second.
        this(outputFile,
                previewWidth,
                previewHeight,
                480,
                480,
                rotation,
                100,
                5);
    }

    public GifRecorder(File outputFile,
                       int previewWidth,
                       int previewHeight,
                       int glWidth,
                       int glHeight,
                       Rotation rotation,
                       int durationMs,
                       int frameRate) throws IOException {
        this.outputFile = outputFile;
        Logger.d(TAG, "outputFile: " + this.outputFile.getAbsolutePath());
        muxer = new MediaMuxerWrapper(this.outputFile);


        int width;
        int height;
        this.frameRate = frameRate;
        // Integer milliseconds first: 5 fps gives 200 ms, which is 200000000 ns; 3 fps truncates
        // to 333 ms. A frameRate of 0 throws ArithmeticException, and anything above 1000 gives 0,
        // so no frame is skipped.
        this.frameIntervalNs = 1000 / frameRate * 1000000L;
        // A non-positive duration falls back to the capture interval.
        this.frameDurationNs = durationMs > 0 ? durationMs * 1000000L : this.frameIntervalNs;

        if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
            width = previewHeight;
            height = previewWidth;
        } else {
            width = previewWidth;
            height = previewHeight;
        }

        // Crops the rotated preview to the GL aspect. For example, 1280x720 at ROTATION_90 becomes
        // 720x1280; with a 480x480 target, 1.0 is not above 1280/720, so the height is cut to 720,
        // giving 720x720.
        if (glHeight * 1.f / glWidth > height * 1.f / width) {
            // cut width
            width = (int) (height * glWidth * 1.f / glHeight);

        } else {
            // cut height
            height = (int) (width * glHeight * 1.f / glWidth);
        }

        // opengl need even width and height
        width &= (~1);
        // Clearing the low bit rounds down to even, so 721 becomes 720. The 16-alignment clears
        // four bits, so 730 becomes 720.
        height &= (~1);
        if (FeatureConfig.NEED_ALIGN_16) {
            // media codec need 16 width and height align
            width &= (~15);
            height &= (~15);
        }

        try {
            Logger.i(TAG, "record video, width: %d, height: %d", width, height);
            // The bit rate is 5 * 1024 * 1024 = 5242880.
            videoEncoder = new VideoEncoder(width, height, 5 * 1024 * 1024, frameRate);
        } catch (IOException e) {
            // The muxer is already open here, so it is released before the failure is rethrown
            // unchecked.
            muxer.release();
            throw new RuntimeException("create mediacode failed, " + e.getMessage());
        }

        // Lets stop run its teardown only once.
        recording = true;
        muxer.addTrack(videoEncoder);
        glRenderer = new GlRenderer();
        glRenderer.setSurface(videoEncoder.getInputSurface());
        glRenderer.setSize(width, height);

        // Create vertex buffer
        vertexBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(QUAD_VERTICES).position(0);

        // Normal texture buffer
        textureBuffer = ByteBuffer.allocateDirect(TextureCoordUtil.TEXTURE_NORMAL.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureBuffer.put(TextureCoordUtil.TEXTURE_NORMAL).position(0);

        // Flipped texture buffer
        float[] flippedTextureCoords = TextureCoordUtil.getTextureCoords(Rotation.NORMAL, false, true);
        flippedTextureBuffer = ByteBuffer.allocateDirect(flippedTextureCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedTextureBuffer.put(flippedTextureCoords).position(0);
    }
    @Override
    public File getOutputFile() {
        return outputFile;
    }

    @Override
    public void start() {
        glRenderer.setRecording(true);
        muxer.start();
        lastFrameTimeNs = -1;
        presentationTimeNs = 0;
        frameCount = 0;
    }

    @Override
    public void stop() {
        // Releases the muxer before the encoder. The fields are nulled, so a later drawFrame
        // returns null and a second stop does nothing.
        synchronized (this) {
            if (recording) {
                synchronized (this) {
                    recording = false;
                }

                glRenderer.setRecording(false);
                glRenderer = null;

                muxer.release();
                muxer = null;

                videoEncoder.release();
                videoEncoder = null;

                Logger.i(TAG, "movieRecorder stop succeed!");
            }
        }
    }

    @Override
    public Semaphore drawFrame(int textureId, long timestampNs, boolean isInputSizeRotated) {
        Semaphore semaphore = null;

        // gif 前两帧不抽帧
        if (frameCount >= 2
                && lastFrameTimeNs != -1
                && timestampNs - lastFrameTimeNs < frameIntervalNs) {
            return semaphore;
        }

        lastFrameTimeNs = timestampNs;
        presentationTimeNs += frameDurationNs;
        frameCount++;

        if (glRenderer != null) {
            semaphore = glRenderer.drawFrame(textureId, presentationTimeNs,
                    vertexBuffer, isInputSizeRotated ? flippedTextureBuffer : textureBuffer);
        }

        return semaphore;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // not supported
    }

    @Override
    public void onSessionEnd() {
        // not supported
    }
}

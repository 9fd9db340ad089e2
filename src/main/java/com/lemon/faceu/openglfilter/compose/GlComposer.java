/*
 * Runs compose on a thread of its own. There a MediaExtractor feeds a MediaCodec decoder that
 * renders into a SurfaceTexture, and FrameDrawer draws each frame onto the EGL window surface
 * wrapping the encoder's input. MediaMuxerWrapper's own thread writes the encoded video, plus an
 * optional audio track, to the file. start and stop are synchronized and serialize runs: start
 * first stops and joins any earlier run. compose creates every codec, GL object and helper thread
 * it uses and releases them in its finally block.
 */
package com.lemon.faceu.openglfilter.compose;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.lemon.faceu.openglfilter.common.FilterEnvironment;
import com.lemon.faceu.openglfilter.egl.EglCore;
import com.lemon.faceu.openglfilter.egl.EglWindowSurface;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureCoordUtil;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Composes a recorded video again through OpenGL, the other way beside FfmpegComposer: each
 * decoded frame is drawn through the watermark filter (when one is given), the overlay picture is
 * blended over it, and the result is encoded to H.264 in outputPath. The sound is the mixed audio
 * when mixAudioPath is given, else the video's own when keepAudio is set, else none. The work runs
 * on a thread of its own; the listener hears onFinished or onError from it.
 */
public class GlComposer implements MediaSource {
    private static final String TAG = "GlComposer";
    /**
     * Each input and output dequeue waits at most 10 ms, so an idle loop checks stopRequested
     * again within about 20 ms.
     */
    private static final long TIMEOUT_US = 10000L;

    /**
     * The transform matrix from SurfaceTexture is applied to the texture coordinates, because
     * decoder output in an external texture can be cropped or flipped.
     */
    static final String OES_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 textureMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (textureMatrix * inputTextureCoordinate).xy;\n" +
            "}";
    /**
     * Sampling the external OES texture that SurfaceTexture fills needs samplerExternalOES, and
     * the extension directive must come first in the shader.
     */
    static final String OES_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
    /**
     * These are the four corners of the full clip-space quad in triangle-strip order: bottom-left,
     * bottom-right, top-left, top-right.
     */
    static final float[] CUBE = {-1.f, -1.f, 1.f, -1.f, -1.f, 1.f, 1.f, 1.f};

    final String videoPath;
    final Bitmap overlayBitmap;
    final String mixAudioPath;
    final String outputPath;
    final boolean keepAudio;
    final boolean useAutoBitrate;
    final GPUImageBaseFilter watermarkFilter;
    /**
     * This rotation is written only as an mp4 orientation hint, and the pixels are not rotated.
     * MediaMuxer accepts only 0, 90, 180 or 270 here.
     */
    final int orientation;

    Listener listener;
    Thread composeThread;
    /**
     * The field is volatile because stop sets it on the caller's thread while the compose loop
     * reads it on its own thread.
     */
    volatile boolean stopRequested;

    public GlComposer(String videoPath, Bitmap overlayBitmap, String mixAudioPath, String outputPath,
                      boolean keepAudio, boolean useAutoBitrate, GPUImageBaseFilter watermarkFilter) {
        // Orientation 0 writes no rotation.
        this(videoPath, overlayBitmap, mixAudioPath, outputPath, keepAudio, useAutoBitrate, watermarkFilter, 0);
    }

    public GlComposer(String videoPath, Bitmap overlayBitmap, String mixAudioPath, String outputPath,
                      boolean keepAudio, boolean useAutoBitrate, GPUImageBaseFilter watermarkFilter,
                      int orientation) {
        this.videoPath = videoPath;
        this.overlayBitmap = overlayBitmap;
        this.mixAudioPath = mixAudioPath;
        this.outputPath = outputPath;
        this.keepAudio = keepAudio;
        this.useAutoBitrate = useAutoBitrate;
        this.watermarkFilter = watermarkFilter;
        this.orientation = orientation;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        // Joining any earlier run first means at most one compose runs at a time. The caller
        // blocks until that run has released everything.
        stop();
        stopRequested = false;
        composeThread = new Thread("GlComposer") {
            @Override
            public void run() {
                String error = null;
                try {
                    compose();
                } catch (Exception e) {
                    Logger.e(TAG, "compose %s failed, %s", videoPath, e.getMessage());
                    // Some exceptions have a null message, such as a NullPointerException.
                    // toString still gives the class name, so onError never receives null.
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                // The listener is read once, so the null check and the call below use the same
                // object.
                Listener l = listener;
                if (l == null) {
                    return;
                }
                if (error != null) {
                    l.onError(error);
                } else if (!stopRequested) {
                    l.onFinished();
                }
            }
        };
        composeThread.start();
    }

    @Override
    public synchronized void stop() {
        if (composeThread != null) {
            stopRequested = true;
            try {
                composeThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Clearing the field makes a second stop a no-op.
            composeThread = null;
        }
    }

    /**
     * The order of setup matters. Muxer tracks are added before muxer.start, the encoder exists
     * before the window surface that wraps its input surface, the GL context is current before any
     * texture or FrameDrawer is created, and the decoder renders into the SurfaceTexture's
     * Surface.
     */
    void compose() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        VideoEncoder encoder = null;
        AudioWriter audioWriter = null;
        AudioExtractor audioExtractor = null;
        MediaMuxerWrapper muxer = null;
        EglCore eglCore = null;
        EglWindowSurface windowSurface = null;
        SurfaceTexture surfaceTexture = null;
        HandlerThread frameThread = null;
        try {
            extractor.setDataSource(videoPath);
            int track = findTrack(extractor, "video/");
            if (track < 0) {
                throw new IOException("no video track in " + videoPath);
            }
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            // Clearing the lowest bit rounds an odd size down to even, so 721 becomes 720 and the
            // encoder is always given even dimensions.
            int width = format.getInteger(MediaFormat.KEY_WIDTH) & ~1;
            int height = format.getInteger(MediaFormat.KEY_HEIGHT) & ~1;
            // The frame rate falls back to 30 when the track does not state one. With
            // useAutoBitrate, a 720×1280 picture gives 720 × 1280 × 4 = 3,686,400 bit/s, and
            // anything under 1,048,576 is raised to that floor.
            int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
            // the automatic bit rate follows the picture size; else the recorder's 5 Mbit/s
            int bitRate = useAutoBitrate ? Math.max(width * height * 4, 1024 * 1024) : 5 * 1024 * 1024;

            muxer = new MediaMuxerWrapper(new File(outputPath));
            // MediaMuxer takes the orientation hint only before its own start, so it is set here,
            // ahead of the wrapper's start.
            muxer.muxer.setOrientationHint(orientation);
            encoder = new VideoEncoder(width, height, bitRate, frameRate);
            // Tracks are indexed in the order they are added, so video is the first track and
            // audio, if any, the second.
            muxer.addTrack(encoder);
            // mixAudioPath takes priority; otherwise keepAudio reuses the video file itself.
            // hasAudio is checked only for that second case, so a video without sound gets no
            // audio track.
            String audioSource = mixAudioPath != null ? mixAudioPath : (keepAudio ? videoPath : null);
            if (audioSource != null && (mixAudioPath != null || hasAudio(videoPath))) {
                audioExtractor = new AudioExtractor(FilterEnvironment.getContext(), audioSource);
                audioWriter = new AudioWriter(audioExtractor.getSampleRate(), audioExtractor.getChannelCount());
                // The decoded audio from the extractor is routed into the writer, which the muxer
                // drains as a track.
                audioExtractor.setConsumer(audioWriter.asDataWriter());
                muxer.addTrack(audioWriter);
            }
            // This start must follow every addTrack, since the wrapper rejects tracks added after
            // it.
            muxer.start();

            eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            // Making the context current binds GL to this compose thread. Every GL call below,
            // including those in FrameDrawer and updateTexImage, must stay on this thread.
            windowSurface = new EglWindowSurface(eglCore, encoder.getInputSurface(), false);
            windowSurface.makeCurrent();

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // The SurfaceTexture callback runs on frameThread's looper and sets the flag under
            // frameLock. The compose thread waits on that lock, so the callback never needs the
            // blocked compose thread.
            final Object frameLock = new Object();
            // A one-element array lets the anonymous listener change the flag.
            final boolean[] frameAvailable = new boolean[1];
            frameThread = new HandlerThread("GlComposer_frames");
            frameThread.start();
            surfaceTexture = new SurfaceTexture(textures[0]);
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture st) {
                    synchronized (frameLock) {
                        frameAvailable[0] = true;
                        frameLock.notifyAll();
                    }
                }
            }, new Handler(frameThread.getLooper()));
            Surface decoderSurface = new Surface(surfaceTexture);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // Configuring with a Surface makes the decoder render frames into the texture rather
            // than return them in byte buffers.
            decoder.configure(format, decoderSurface, null, 0);
            decoder.start();

            FrameDrawer drawer = new FrameDrawer(textures[0], width, height);
            Thread audioThread = null;
            // Audio is decoded in parallel on its own thread. A failure there is only logged, so
            // the video can still finish.
            if (audioExtractor != null) {
                final AudioExtractor audio = audioExtractor;
                audioThread = new Thread("GlComposer_audio") {
                    @Override
                    public void run() {
                        try {
                            audio.decode(false);
                        } catch (IOException e) {
                            Logger.e(TAG, "decode audio failed, %s", e.getMessage());
                        }
                    }
                };
                audioThread.start();
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            float[] texMatrix = new float[16];
            // Each pass feeds at most one sample and polls for at most one decoded frame, and the
            // loop ends at end of stream or when stop is requested.
            while (!outputDone && !stopRequested) {
                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffers()[inIndex];
                        int size = extractor.readSampleData(buffer, 0);
                        // readSampleData returns a negative size once the samples run out. An
                        // empty buffer flagged end of stream is then queued once, and feeding
                        // stops.
                        if (size < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The sample's time becomes the frame's presentation time, which is
                            // later passed on to the encoder.
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    // Buffers with size 0, such as a bare end-of-stream buffer, are released
                    // without rendering, so no frame is waited for.
                    boolean render = info.size != 0;
                    decoder.releaseOutputBuffer(outIndex, render);
                    if (render) {
                        synchronized (frameLock) {
                            // The wait is limited to 2.5 s in total. The remaining time is
                            // recomputed after each wake, so a wake after 1000 ms waits at most
                            // 1500 ms more.
                            long deadline = System.currentTimeMillis() + 2500;
                            while (!frameAvailable[0]) {
                                long wait = deadline - System.currentTimeMillis();
                                if (wait <= 0) {
                                    throw new IOException("no decoded frame came");
                                }
                                try {
                                    frameLock.wait(wait);
                                } catch (InterruptedException e) {
                                    throw new IOException("interrupted");
                                }
                            }
                            // The flag is reset so the next frame waits for its own signal.
                            frameAvailable[0] = false;
                        }
                        // updateTexImage latches the newest frame into the OES texture and must be
                        // called with the context current on this thread.
                        surfaceTexture.updateTexImage();
                        surfaceTexture.getTransformMatrix(texMatrix);
                        drawer.draw(texMatrix);
                        // The decoder gives microseconds and EGL wants nanoseconds, so 33,333 µs
                        // becomes 33,333,000 ns.
                        windowSurface.setPresentationTime(info.presentationTimeUs * 1000);
                        // Swapping submits the drawn frame to the encoder's input surface.
                        windowSurface.swapBuffers();
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }
            // The drawer's GL objects are freed here, while the context is still current and
            // before the finally block releases the EGL surface and context.
            drawer.release();
            decoderSurface.release();
            // the video's own sound is written to its end; a mixed sound stops with the picture
            if (audioThread != null && mixAudioPath == null && !stopRequested) {
                try {
                    audioThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } finally {
            // The audio extractor is stopped first, so it stops feeding the writer before the
            // writer is released below.
            if (audioExtractor != null) {
                audioExtractor.stop();
            }
            // decoder.stop can throw IllegalStateException when the codec is in an error state.
            // The exception is caught so the remaining releases still run.
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "stop decoder failed, %s", e.getMessage());
                }
                decoder.release();
            }
            extractor.release();
            if (muxer != null) {
                // The muxer is released before the encoder and audio writer because its release
                // runs a last drain on each track, and that drain needs the encoder alive.
                muxer.release();
            }
            if (audioWriter != null) {
                audioWriter.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            // The frame thread is quit only after the SurfaceTexture is released, so no callback
            // arrives on a dead looper.
            if (frameThread != null) {
                frameThread.quit();
            }
            if (windowSurface != null) {
                windowSurface.release();
            }
            // The EGL context is released last, after the window surface created from it.
            if (eglCore != null) {
                eglCore.release();
            }
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with the prefix, so "video/avc"
     * matches "video/", or -1 when none does.
     */
    static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A separate extractor is opened only for this check and is released even when setDataSource
     * throws.
     */
    static boolean hasAudio(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return findTrack(extractor, "audio/") >= 0;
        } finally {
            extractor.release();
        }
    }

    /**
     * GL vertex arrays read direct buffers in native byte order, at 4 bytes per float. The
     * position is rewound so GL reads from the first value.
     */
    static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Draws a decoded frame into a texture of its own, then through the watermark filter (or
     * unchanged) onto the surface, and the overlay picture over it.
     */
    class FrameDrawer {
        final int oesTexture;
        final int width;
        final int height;
        final int program;
        final int positionAttr;
        final int coordAttr;
        final int matrixUniform;
        final int textureUniform;
        /**
         * The OES frame is first drawn into this framebuffer's 2D texture, frameTexture, so that
         * the filters, which take a texture id, can read it.
         */
        final int[] frameBuffer = new int[1];
        final int[] frameTexture = new int[1];
        final GPUImageBaseFilter frameFilter;
        final GPUImageBaseFilter overlayFilter;
        /**
         * A value of -1 means there is no overlay picture.
         */
        int overlayTexture = -1;
        final FloatBuffer cube = floatBuffer(CUBE);
        final FloatBuffer normalCoords = floatBuffer(TextureCoordUtil.TEXTURE_NORMAL);
        /**
         * These coordinates are used only for the overlay texture, while both frame passes use
         * normalCoords.
         */
        final FloatBuffer flippedCoords = floatBuffer(TextureCoordUtil.getTextureCoords(Rotation.NORMAL, false, true));

        FrameDrawer(int oesTexture, int width, int height) {
            this.oesTexture = oesTexture;
            this.width = width;
            this.height = height;
            // The OES program is compiled once, and its attribute and uniform locations are looked
            // up once for every frame.
            program = GlUtils.loadProgram(OES_VERTEX_SHADER, OES_FRAGMENT_SHADER);
            positionAttr = GLES20.glGetAttribLocation(program, "position");
            coordAttr = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
            matrixUniform = GLES20.glGetUniformLocation(program, "textureMatrix");
            textureUniform = GLES20.glGetUniformLocation(program, "inputImageTexture");

            GLES20.glGenFramebuffers(1, frameBuffer, 0);
            GLES20.glGenTextures(1, frameTexture, 0);
            // The offscreen texture has the same width and height as the encoded picture.
            GlUtils.attachTextureToFramebuffer(frameBuffer[0], frameTexture[0], width, height);

            // The caller's watermarkFilter is initialised here and destroyed in release, so one
            // instance serves a single compose run.
            frameFilter = watermarkFilter != null ? watermarkFilter : new GPUImageBaseFilter();
            frameFilter.init();
            // Both filters render at the encoder's size.
            frameFilter.onOutputSizeChanged(width, height);
            overlayFilter = new GPUImageBaseFilter();
            overlayFilter.init();
            overlayFilter.onOutputSizeChanged(width, height);
            if (overlayBitmap != null) {
                // The overlay bitmap is uploaded once and reused for every frame.
                overlayTexture = GlUtils.loadBitmapTexture(overlayBitmap, -1, false);
            }
        }

        void draw(float[] texMatrix) {
            // First pass: the external texture is drawn into the offscreen framebuffer, with the
            // SurfaceTexture matrix applied.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(program);
            // Buffers are rewound before each use because GL reads from the buffer's current
            // position.
            cube.position(0);
            GLES20.glVertexAttribPointer(positionAttr, 2, GLES20.GL_FLOAT, false, 0, cube);
            GLES20.glEnableVertexAttribArray(positionAttr);
            normalCoords.position(0);
            GLES20.glVertexAttribPointer(coordAttr, 2, GLES20.GL_FLOAT, false, 0, normalCoords);
            GLES20.glEnableVertexAttribArray(coordAttr);
            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, texMatrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
            GLES20.glUniform1i(textureUniform, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionAttr);
            GLES20.glDisableVertexAttribArray(coordAttr);
            // Binding 0 returns to the default framebuffer, which is the window surface feeding
            // the encoder.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            GLES20.glViewport(0, 0, width, height);
            // Second pass: the frame filter draws the offscreen texture onto that surface.
            frameFilter.draw(frameTexture[0], cube, normalCoords);
            if (overlayTexture != -1) {
                GLES20.glEnable(GLES20.GL_BLEND);
                // This blend keeps src + dst × (1 − srcAlpha). An overlay pixel with alpha 0.25
                // therefore adds its colour over 75% of the frame beneath it.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                overlayFilter.draw(overlayTexture, cube, flippedCoords);
                // Blending is turned off again so the next frame's passes overwrite rather than
                // mix.
                GLES20.glDisable(GLES20.GL_BLEND);
            }
        }

        /**
         * This must run with the GL context current on the compose thread.
         */
        void release() {
            frameFilter.destroy();
            overlayFilter.destroy();
            if (overlayTexture != -1) {
                GlUtils.deleteTexture(overlayTexture);
            }
            GLES20.glDeleteTextures(1, frameTexture, 0);
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            GLES20.glDeleteProgram(program);
        }
    }
}

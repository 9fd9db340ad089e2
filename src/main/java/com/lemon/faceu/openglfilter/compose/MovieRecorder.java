/*
 * Records GL-rendered video and AAC audio into one muxed file. The constructor picks the encode
 * size and builds the muxer, a VideoEncoder and an AudioWriter. Audio PCM comes either from a
 * WriterPipeline passed in or from an internal PcmAudioSource at 16000 Hz; both feed the
 * AudioWriter after addWriter. start enables rendering, starts only the internal audio source,
 * then starts the muxer. drawFrame passes capture timestamps through unchanged, and stop tears
 * everything down once.
 */
package com.lemon.faceu.openglfilter.compose;

import com.lemon.faceu.openglfilter.config.FeatureConfig;
import com.lemon.faceu.openglfilter.render.GlRenderer;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureCoordUtil;
import com.lemon.faceu.sdk.media.MediaException;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.Semaphore;

public class MovieRecorder implements Recorder {

    private static final String TAG = "MovieRecorder";
    GlRenderer glRenderer;

    VideoEncoder videoEncoder;
    AudioWriter audioWriter;
    MediaMuxerWrapper muxer;

    WriterPipeline audioSource;
    /**
     * Set in the constructor from whether a pipeline was passed. The constructor argument of the
     * same name decides only whether the audio track is added to the muxer.
     */
    boolean usesExternalAudio;

    File outputFile;

    boolean recording = false;
    final FloatBuffer vertexBuffer;
    final FloatBuffer textureBuffer;
    final FloatBuffer flippedTextureBuffer;

    static final float[] QUAD_VERTICES = new float[]{
            -1.f, -1.f, 1.f, -1.f, -1.f, 1.f, 1.f, 1.f
    };

    public MovieRecorder(File outputFile, int previewWidth, int previewHeight,
                         int glWidth, int glHeight, Rotation rotation,
                         int frameRate,
                         WriterPipeline audioWriterPipeline, boolean usesExternalAudio,
                         int audioChannelCount, int recordGlSizeStrategy) throws IOException, MediaException {
        this.outputFile = outputFile;
        Logger.d(TAG, "outputFile: " + this.outputFile.getAbsolutePath());
        muxer = new MediaMuxerWrapper(this.outputFile);

        int width;
        int height;

        // Strategy 0 records at the GL view size as given. Any other value derives the size from
        // the preview, cropped to the GL aspect ratio.
        if (recordGlSizeStrategy == 0) {
            width = glWidth;
            height = glHeight;
            Logger.i(TAG, "set record size strategy : use gl view size");
        } else {
            Logger.i(TAG, "set record size strategy : depend on preview size");
            if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
                width = previewHeight;
                height = previewWidth;
            } else {
                width = previewWidth;
                height = previewHeight;
            }

            // For example, a 1280x720 preview at ROTATION_0 with a 720x1280 GL view: 1280/720
            // exceeds 720/1280, so the width is cut to 720 * 720 / 1280 = 405. That becomes 404 as
            // an even number and 400 with 16-alignment.
            if (glHeight * 1.f / glWidth > height * 1.f / width) {
                // cut width
                width = (int) (height * glWidth * 1.f / glHeight);

            } else {
                // cut height
                height = (int) (width * glHeight * 1.f / glWidth);
            }
        }

        // opengl need even width and height
        width &= (~1);
        height &= (~1);

        boolean needAlign16 = FeatureConfig.NEED_ALIGN_16;

        try {

            if (needAlign16) {
                // media codec need 16 width and height align
                width &= (~15);
                height &= (~15);
            }

            Logger.i(TAG, "record video, width: %d, height: %d", width, height);
            videoEncoder = new VideoEncoder(width, height, 5 * 1024 * 1024, frameRate);
            // Any channel count above 1 gives stereo; 1, 0 or less gives mono.
            audioWriter = new AudioWriter(16000, audioChannelCount > 1 ? 2 : 1);
        } catch (IOException e) {
            // The muxer is already open here, so it is released before the failure is rethrown
            // unchecked.
            muxer.release();
            throw new RuntimeException("create mediacode failed, " + e.getMessage());
        }

        recording = true;
        muxer.addTrack(videoEncoder);
        // When the usesExternalAudio argument is true, no audio track is added and the file holds
        // only video.
        if (!usesExternalAudio) {
            muxer.addTrack(audioWriter);
        }

        if (null != audioWriterPipeline) {
            this.audioSource = audioWriterPipeline;
            this.usesExternalAudio = true;
        } else {
            this.audioSource = new PcmAudioSource(16000, 3);
            this.usesExternalAudio = false;
        }

        // The writer is attached in both cases; stop either releases the internal source or
        // detaches the writer from the external pipeline.
        this.audioSource.addWriter(this.audioWriter.asDataWriter());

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

    public MovieRecorder(File outputFile, int previewWidth, int previewHeight,
                         int glWidth, int glHeight, Rotation rotation,
                         int frameRate, WriterPipeline audioWriterPipeline,
                         boolean usesExternalAudio, int recordGlSizeStrategy) throws IOException, MediaException {
        // Defaults the audio channel count to 2, which gives a stereo AudioWriter.
        this(outputFile, previewWidth, previewHeight, glWidth, glHeight, rotation,
                frameRate, audioWriterPipeline, usesExternalAudio, 2, recordGlSizeStrategy);
    }

    @Override
    public File getOutputFile() {
        return outputFile;
    }

    @Override
    public void start() {
        glRenderer.setRecording(true);

        // An external pipeline is not started here; only the internal PcmAudioSource is.
        if (!usesExternalAudio) {
            audioSource.start();
        }

        muxer.start();
    }

    @Override
    public void stop() {
        // Audio input is cut first: the internal source is released, while an external pipeline
        // only loses this writer and stays intact. The muxer is then released ahead of both
        // encoders, and the fields are nulled so later drawFrame calls return null.
        synchronized (this) {
            if (recording) {
                synchronized (this) {
                    recording = false;
                }

                if (!usesExternalAudio) {
                    audioSource.release();
                    audioSource = null;
                } else {
                    audioSource.removeWriter(audioWriter.asDataWriter());
                }

                glRenderer.setRecording(false);
                muxer.release();
                audioWriter.release();
                videoEncoder.release();

                muxer = null;
                audioWriter = null;
                videoEncoder = null;
                glRenderer = null;

                Logger.i(TAG, "movieRecorder stop succeed!");
            }
        }
    }

    @Override
    public Semaphore drawFrame(int textureId, long timestampNs,
                               boolean isInputSizeRotated) {
        if (null != glRenderer) {
            return glRenderer.drawFrame(textureId, timestampNs,
                    vertexBuffer, isInputSizeRotated ? flippedTextureBuffer : textureBuffer);
        } else {
            return null;
        }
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

/*
 * Wraps a MediaCodec AVC encoder set up for surface input, so frames drawn to getInputSurface
 * become its input. As a muxer track it is polled from the muxer thread: dequeueFormat until the
 * output format appears, then drain repeatedly, ending with a drain that signals end of input and
 * waits for the last buffer. release stops the codec and frees the surface.
 */
package com.lemon.faceu.openglfilter.compose;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through its input surface; the muxer drains its output as a track.
 */
public class VideoEncoder implements MuxerTrack {
    private static final String TAG = "VideoEncoder";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Requests one key frame per second.
     */
    private static final int I_FRAME_INTERVAL = 1;

    MediaCodec encoder;
    Surface inputSurface;
    final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public VideoEncoder(int width, int height, int bitRate, int frameRate) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        // Surface color format is required for createInputSurface.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        Logger.d(TAG, "format: " + format);

        encoder = MediaCodec.createEncoderByType(MIME);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface must be called between configure and start.
            inputSurface = encoder.createInputSurface();
            encoder.start();
        } catch (RuntimeException e) {
            // On failure the codec is freed, and the error is rethrown as the IOException callers
            // already handle.
            encoder.release();
            throw new IOException("configure video encoder failed: " + e.getMessage(), e);
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Polls the encoder once; null until it reports its output format.
     */
    @Override
    public MediaFormat dequeueFormat(MediaMuxer muxer) {
        // Waits up to 50 ms for each poll.
        int status = encoder.dequeueOutputBuffer(bufferInfo, 50000);
        if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            return encoder.getOutputFormat();
        }
        if (status >= 0) {
            // output before the format can only be codec config, which the format carries
            encoder.releaseOutputBuffer(status, false);
        }
        return null;
    }

    /**
     * Writes what the encoder has ready; at the end of stream it signals the end and waits for the
     * last buffer.
     */
    @Override
    public void drain(MediaMuxer muxer, int trackIndex, boolean isEos) {
        if (isEos) {
            // Ends the input from the surface. The encoder then emits its remaining buffers, the
            // last one flagged end of stream.
            encoder.signalEndOfInputStream();
        }
        // The buffer array is fetched again when the codec reports that it changed.
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
        int idlePolls = 0;
        while (true) {
            // The timeout is 1 ms while running and 10 ms at the end, so the end waits at most 100
            // × 10 ms.
            int status = encoder.dequeueOutputBuffer(bufferInfo, isEos ? 10000 : 1000);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // at the end the last buffer is waited for, up to a second
                if (!isEos || ++idlePolls >= 100) {
                    break;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = encoder.getOutputBuffers();
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer's tracks are fixed once it starts, so a new format cannot be applied.
                throw new RuntimeException("format changed twice");
            } else if (status >= 0) {
                ByteBuffer encodedData = outputBuffers[status];
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data already travels in the format from dequeueFormat, so
                    // setting the size to zero keeps it from being written as a sample.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    // Position and limit bound the buffer to exactly the valid bytes.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    if (DebugConfig.DEBUG) {
                        Logger.d(TAG, "sent " + bufferInfo.size + " bytes, ts=" + bufferInfo.presentationTimeUs);
                    }
                }
                encoder.releaseOutputBuffer(status, false);
                // The end-of-stream buffer finishes the drain.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    @Override
    public void release() {
        // Clearing the fields makes a second release a no-op.
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}

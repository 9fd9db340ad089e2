/*
 * Decodes one track of a media file on a CancelableThread, starting near startTimeUs, and hands
 * each decoded buffer to a DecodeCallback as a FrameInfo from framePool whose data array comes
 * from bytePool. decodeFrames drives a MediaExtractor into a MediaCodec, turns video output into
 * NV21-sized bytes through MediaCodecUtil and copies every result out of the reused outputBuffer.
 * Callbacks are skipped once the thread is canceled, and releaseCodec frees the extractor and
 * codec it created.
 */
package com.lemon.faceu.common.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.lemon.faceu.common.pool.ByteArrayPool;
import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.utils.CancelableThread;
import com.lemon.faceu.sdk.utils.ValueHolders;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class FrameDecoder extends CancelableThread {

    private String path;
    private int trackIndex;
    private long startTimeUs;
    private DecodeCallback callback;
    /**
     * Scratch array handed back to MediaCodecUtil on each dequeue; it only grows, so its length
     * can exceed the current frame and only len bytes are meaningful.
     */
    private byte[] outputBuffer;

    private FramePool framePool;
    private ByteArrayPool bytePool;

    /* managed in thread */
    private MediaCodec codec;
    private MediaExtractor extractor;
    private boolean isVideo;

    public FrameDecoder(String path, int trackIndex, long startTimeUs, FramePool framePool, ByteArrayPool bytePool, DecodeCallback callback) {
        super("FrameNativeDecoder");

        this.path = path;
        this.trackIndex = trackIndex;
        this.startTimeUs = startTimeUs;
        this.callback = callback;
        this.framePool = framePool;
        this.bytePool = bytePool;
    }

    @Override
    protected void decodeFrames() throws Exception {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean decodeDone = false;
        // Both holders are reset to -1 every pass so an index or crop size from an earlier
        // iteration never leaks into this one.
        ValueHolders.IntValue outputType = new ValueHolders.IntValue(-1);
        ValueHolders.Size imageSize = new ValueHolders.Size(-1, -1);

        extractor = new MediaExtractor();
        extractor.setDataSource(this.path);

        MediaFormat format = extractor.getTrackFormat(trackIndex);
        String mime = format.getString(MediaFormat.KEY_MIME);
        isVideo = mime.startsWith("video/");

        extractor.selectTrack(trackIndex);
        // Decoding begins at the sync sample closest to startTimeUs, which may lie on either side
        // of it; no frames are dropped to match it exactly.
        extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, null, null, 0);
        codec.start();

        while (!this.isCanceled() && !decodeDone) {
            outputType.value = -1;
            imageSize.width = -1;
            imageSize.height = -1;

            if (!inputDone) {
                if (extractor.getSampleTrackIndex() >= 0) {
                    // feedInput uses a zero timeout and returns -1 when no input buffer is free or
                    // no sample can be read, so this loop queues samples until free input buffers
                    // run out, without blocking.
                    while (MediaCodecUtil.feedInput(codec, extractor, 0) >= 0) {
                        extractor.advance();
                    }
                } else {
                    // inputDone turns true only once an end-of-stream buffer is actually queued;
                    // with no free input buffer the next pass tries again.
                    inputDone = MediaCodecUtil.queueEndOfInput(codec, 0);
                }
            }

            byte[] bytes = null;
            int len = 0;

            if (isVideo) {
                bytes = MediaCodecUtil.dequeueOutputImage(codec, outputBuffer, outputType, imageSize, bufferInfo, 5000);
                // A 1280x720 crop gives 1280 * 720 * 3 / 2 = 1,382,400 bytes, the NV21 size.
                len = imageSize.width * imageSize.height * 3 / 2;
            } else {
                bytes = MediaCodecUtil.dequeueOutput(codec, outputBuffer, outputType, bufferInfo, 5000);
                // imageSize stays at its reset value here, so audio frames carry width and height
                // -1.
                len = bufferInfo.size;
            }

            if (null != bytes) {
                outputBuffer = bytes;
                FrameInfo frame = framePool.obtain();
                frame.trackIndex = trackIndex;
                frame.data = bytePool.acquire(len);
                System.arraycopy(outputBuffer, 0, frame.data, 0, len);
                frame.pts = bufferInfo.presentationTimeUs;
                frame.len = len;
                frame.width = imageSize.width;
                frame.height = imageSize.height;
                if (!this.isCanceled()  && callback != null) {
                    callback.onFrameDecoded(frame);
                }
            }

            if (outputType.value == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!this.isCanceled()  && callback != null) {
                    callback.onFormatChanged(codec.getOutputFormat());
                }
            }

            // bufferInfo flags only mean something when a real output buffer was dequeued, hence
            // outputType >= 0; the loop ends when end-of-stream emerges after input was closed.
            if (inputDone && outputType.value >= 0
                    && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                decodeDone = true;
                if (!this.isCanceled() && callback != null) {
                    callback.onEndOfStream();
                }
            }
        }
    }

    @Override
    protected void onFailure(Exception e) {
        if (!this.isCanceled() && callback != null) {
            callback.onError(e);
        }
    }

    /**
     * Fields are nulled after release, so a second call does nothing.
     */
    @Override
    protected void releaseCodec() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }
}

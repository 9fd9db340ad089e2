/*
 * Encodes raw PCM bytes into AAC with a MediaCodec encoder and writes the encoded samples into a
 * MediaMuxer track. Producers push PCM through writeData, which splits it into codec input buffers
 * and stamps each with a time taken from its byte offset. On the output side, dequeueFormat yields
 * the codec's output format. drain then moves finished buffers into the muxer, and a call with
 * isEos flushes the stream. drain throws on a format change or a trackIndex of -1, so the format
 * must be taken and a track added first. release stops the codec under encoderLock, the lock
 * writeData holds around codec access.
 */
package com.lemon.faceu.openglfilter.compose;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioWriter implements DataWriter, MuxerTrack {
    private static final String TAG = "AudioWriter";
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int BIT_RATE = 64000;

    MediaCodec encoder = null;
    int writtenCount = 0;
    /**
     * Shared by dequeueFormat and drain; each dequeue overwrites it, so its fields are valid only
     * until the next dequeue call.
     */
    MediaCodec.BufferInfo bufferInfo = null;
    /**
     * Guards the encoder reference, which release nulls, against writeData and the end-of-stream
     * queueing in drain.
     */
    final Object encoderLock = new Object();
    /**
     * Earliest timestamp drain lets the next written sample carry, so muxed timestamps never go
     * backwards.
     */
    long nextPresentationUs = 0;

    /**
     * Used only by drain; writeData does its arithmetic with its own bytesPerMs argument instead.
     */
    int bytesPerMs;

    public AudioWriter(int sampleRate, int channelCount) throws IOException {
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        Logger.d(TAG, "format: " + format);

        // Two bytes per sample per channel. For example 16000 Hz stereo gives 16 * 2 * 2 = 64. The
        // division truncates first, so 44100 Hz stereo gives 44 * 2 * 2 = 176. A rate below 1000
        // gives 0, and the division in drain would then throw ArithmeticException.
        bytesPerMs = sampleRate / 1000 * channelCount * 2;
        encoder = MediaCodec.createEncoderByType(MIME);
        // The codec is started at once, so writeData can queue input before any muxer track
        // exists.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    @Override
    public MediaFormat dequeueFormat(MediaMuxer muxer) {
        MediaFormat newFormat = null;

        // Waits up to 50 ms for one status. Only INFO_OUTPUT_FORMAT_CHANGED yields a format; every
        // other result, including a ready buffer index, returns null, and the caller must ask
        // again.
        int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 50000);
        if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (DebugConfig.DEBUG) {
                Logger.d(TAG, "no output available, spinning to await EOS");
            }
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            newFormat = encoder.getOutputFormat();
            if (DebugConfig.DEBUG) {
                Logger.d(TAG, "encoder output format changed: " + newFormat);
            }
        } else if (encoderStatus < 0) {
            if (DebugConfig.DEBUG) {
                Logger.d(TAG, "unexcepted result from encode.dequueOutputBuffer");
            }
        }

        if (DebugConfig.DEBUG) {
            Logger.d(TAG, "getMediaFormat: " + newFormat);
        }

        return newFormat;
    }

    public DataWriter asDataWriter() {
        return this;
    }

    @Override
    public void release() {
        Logger.i(TAG, "total count: " + writtenCount);

        synchronized (encoderLock) {
            if (null != encoder) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
        }
    }

    @Override
    public void drain(MediaMuxer muxer, int trackIndex, boolean isEos) {
        int encoderStatus;
        // Holds the array from getOutputBuffers, indexed by the status the loop dequeues; it is
        // refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] encInputBuffers = encoder.getOutputBuffers();
        boolean eosQueued = false;
        int idlePolls = 0;

        while (true) {
            if (DebugConfig.DEBUG) {
                Logger.d(TAG, "audio drainData");
            }
            // The end-of-stream marker is an empty input buffer carrying the EOS flag. It is tried
            // with a zero timeout on every pass until a buffer is free, and eosQueued keeps it to
            // one.
            if (isEos && !eosQueued) {
                synchronized (encoderLock) {
                    int inIndex = encoder.dequeueInputBuffer(0);
                    if (inIndex >= 0) {
                        encoder.queueInputBuffer(inIndex, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        eosQueued = true;
                    }
                }
            }
            // Short 1 ms timeout; unless isEos is set, the loop exits on the first empty poll, so
            // a call only takes output that is already ready. At the end the last buffer is
            // waited for, up to a second.
            encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 1000);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!isEos || ++idlePolls >= 1000) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encInputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track's format was fixed through dequeueFormat, so a second format cannot be
                // applied to the muxer.
                throw new RuntimeException("format changed twice");
            } else if (encoderStatus < 0) {
                Logger.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
            } else {
                ByteBuffer encodedData = encInputBuffers[encoderStatus];
                if (null == encodedData) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // Codec config buffers are dropped by zeroing their size; they are still released
                // below but never written as samples.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Logger.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (-1 != trackIndex) {
                        // Limits the buffer to this sample's payload so the muxer reads exactly
                        // size bytes from offset.
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);

                        // Clamps late-arriving timestamps. If the previous write set
                        // nextPresentationUs to 116000 and this buffer says 110000, it is written
                        // at 116000.
                        if (bufferInfo.presentationTimeUs < nextPresentationUs) {
                            bufferInfo.presentationTimeUs = nextPresentationUs;
                        }

                        writtenCount++;

                        if (DebugConfig.DEBUG) {
                            Logger.d(TAG, "writeSampleData to muxer, timeUs: " +
                                    bufferInfo.presentationTimeUs);
                        }

                        // After the write, the next minimum timestamp advances by the size in
                        // whole ms rounded up. For example, size 1000 with bytesPerMs 64 gives 15
                        // ms plus 1 for the remainder of 40, which adds 16000 us.
                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                        // duration in ms, rounded up, converted to us
                        nextPresentationUs = bufferInfo.presentationTimeUs + (bufferInfo.size /
                                bytesPerMs + (bufferInfo.size % bytesPerMs > 0 ? 1 : 0)) * 1000L;
                    } else {
                        throw new RuntimeException("muxer hasn't started");
                    }
                }

                // Every dequeued index is handed back to the codec, whether written or skipped, so
                // the codec keeps free output buffers.
                encoder.releaseOutputBuffer(encoderStatus, false);

                // Only reached with a flagged buffer after the EOS marker was queued; this is the
                // normal end of a flushing call.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Blocks until all size bytes are queued or the encoder is released. The bytesPerMs argument
     * shadows the field, and all chunk and time arithmetic here uses the argument; a value of 0
     * makes the division throw.
     */
    @Override
    public void writeData(byte [] data, int size, long presentationTimeUs,
                          int bytesPerMs) {
        if (DebugConfig.DEBUG) {
            Logger.d(TAG, "writeData size: %d, presentationTimeUs: %d, bytePreMS: %d",
                    size, presentationTimeUs, bytesPerMs);
        }

        int offset = 0;

        while (true) {
            if (DebugConfig.DEBUG) {
                Logger.d(TAG, "writeData");
            }

            // A size of 0 or less ends at once without touching the codec.
            if (offset >= size) {
                if (DebugConfig.DEBUG) {
                    Logger.d(TAG, "offset > size");
                }
                break;
            }

            int index = 0;
            ByteBuffer[] inputBuffers;

            // Holding the lock keeps release from stopping the codec between the null check and
            // the dequeue.
            synchronized (encoderLock) {
                if (null == encoder) {
                    if (DebugConfig.DEBUG) {
                        Logger.d(TAG, "Encoder is null, end looper");
                    }
                    return;
                }

                inputBuffers = encoder.getInputBuffers();
                index = encoder.dequeueInputBuffer(16);
            }

            // No input buffer is free yet. The loop sleeps 16 ms and retries; an interrupt is only
            // logged and the loop goes on.
            if (MediaCodec.INFO_TRY_AGAIN_LATER == index) {
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    Logger.e(TAG, "wait more data, but interrupted");
                }

                continue;
            }

            int remain = size - offset;

            remain = Math.min(remain, inputBuffers[index].capacity());

            // Trims a chunk to whole milliseconds when it holds at least one. With 5000 bytes, a
            // capacity of 4096 and 64 bytes per ms, the chunks are 4096, 896 (14 ms) and then the
            // leftover 8, which stays untrimmed.
            int dataSizePerMs = remain / bytesPerMs;
            if (0 != dataSizePerMs) {
                remain = dataSizePerMs * bytesPerMs;
            }

            inputBuffers[index].position(0);
            inputBuffers[index].put(data, offset, remain);

            synchronized (encoderLock) {
                // The encoder is checked again because release may have run since the last lock;
                // if it did, the copied bytes are dropped. The timestamp is the base plus whole ms
                // of offset, so an offset of 4992 at 64 adds 78000 us.
                if (null != encoder) {
                    encoder.queueInputBuffer(index, 0, remain,
                            offset / bytesPerMs * 1000 + presentationTimeUs, 0);
                }
            }

            if (DebugConfig.DEBUG) {
                Logger.d(TAG, "write data, size: %d time: %d", remain,
                        offset/bytesPerMs*1000+presentationTimeUs);
            }

            offset += remain;
        }
    }
}

package com.lemon.faceu.openglfilter.compose;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioExtractor {
    /**
     * Wait in microseconds for each dequeue of an input or output buffer, so one loop pass blocks
     * for at most about 20 ms between checks of the stop flag.
     */
    private static final long TIMEOUT_USEC = 10000L;

    int channelCount;
    int sampleRate;
    Context mContext;
    String dataSource;

    /**
     * Receives decoded PCM from decodeLoop(); while it is null, output buffers are released
     * without being read.
     */
    DataWriter consumer;

    /**
     * Reused scratch array that only ever grows; it is refilled for every output buffer, so a
     * consumer sees valid bytes only during its writeData() call.
     */
    byte[] pcmBuffer;

    /**
     * Filled by each dequeueOutputBuffer() call with the size, flags and presentation time of the
     * returned buffer.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Earliest time the next chunk may carry: the previous chunk's time plus its rounded-up
     * duration. This keeps timestamps from going backwards, including after a loop seek back to
     * the start.
     */
    long nextPresentationTimeUs = 0;

    /**
     * Set by stop() from another thread and read at the top of every decode pass; it is never
     * cleared, so a later decode() on the same instance exits at the first check.
     */
    volatile boolean stopRequested;

    /**
     * PCM bytes per millisecond, assuming 2-byte samples; derived in the constructor.
     */
    int bytesPerMs;

    public int getBytesPerMs() {
        return bytesPerMs;
    }

    public void setConsumer(DataWriter consumer) {
        this.consumer = consumer;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void stop() {
        stopRequested = true;
    }

    public interface OnFinishedListener {
        void onFinished();
    }

    /**
     * Opens the source only to read the format of its first audio track; the finally block
     * releases the extractor and closes the descriptor even when no audio track is found and the
     * constructor throws.
     */
    public AudioExtractor(Context context, String source) throws IOException {
        this.mContext = context;
        this.dataSource = source;

        MediaExtractor extractor = null;
        AssetFileDescriptor fd = null;

        try {
            extractor = new MediaExtractor();
            if (source.startsWith("assets://")) {
                source = source.substring("assets://".length());
                fd = context.getAssets().openFd(source);
                // A negative declared length means the asset's length is unknown, so the whole
                // descriptor is used; otherwise only the asset's range inside the descriptor is
                // read.
                if (fd.getDeclaredLength() < 0) {
                    extractor.setDataSource(fd.getFileDescriptor());
                } else {
                    extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getDeclaredLength());
                }
            } else {
                extractor.setDataSource(source);
            }

            int trackIndex = findAudioTrack(extractor);
            if (trackIndex < 0) {
                throw new RuntimeException("No Audio track found in " + dataSource);
            }

            extractor.selectTrack(trackIndex);

            Logger.d("Movie.AudioExtractor", "init MediaExtractor");
            MediaFormat format = extractor.getTrackFormat(trackIndex);

            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            // Integer division truncates the rate first: 44100 Hz stereo gives 44 * 2 * 2 = 176
            // bytes per ms.
            bytesPerMs = sampleRate / 1000 * channelCount * 2;

        } finally {
            if (extractor != null) {
                extractor.release();
                Logger.d("Movie.AudioExtractor", "release MediaExtractor");
            }
            if (fd != null) {
                fd.close();
            }
        }
    }


    /**
     * Call only after construction has set dataSource; it blocks until decodeLoop() ends, and the
     * finally block stops and releases the decoder, then the extractor, then the descriptor,
     * whether the loop finished, was stopped or threw.
     */
    public void decode(boolean isLoop) throws IOException {
        MediaExtractor extractor = null;
        AssetFileDescriptor fd = null;
        MediaCodec decoder = null;
        try {
            extractor = new MediaExtractor();
            if (dataSource.startsWith("assets://")) {
                String realPath = dataSource.substring("assets://".length());
                fd = mContext.getAssets().openFd(realPath);
                if (fd.getDeclaredLength() < 0) {
                    extractor.setDataSource(fd.getFileDescriptor());
                } else {
                    extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getDeclaredLength());
                }
            } else {
                extractor.setDataSource(dataSource);
            }

            int trackIndex = findAudioTrack(extractor);
            if (trackIndex < 0) {
                throw new RuntimeException("No video track found in " + dataSource);
            }

            extractor.selectTrack(trackIndex);

            Logger.d("Movie.AudioExtractor", "init MediaExtractor");
            MediaFormat format = extractor.getTrackFormat(trackIndex);

            String mime = format.getString(MediaFormat.KEY_MIME);
            decoder = MediaCodec.createDecoderByType(mime);
            // No output surface is given, so decoded data comes back in the codec's own
            // ByteBuffers.
            decoder.configure(format, null, null, 0);
            decoder.start();
            Logger.d("Movie.AudioExtractor", "init MediaCodec");

            decodeLoop(extractor, trackIndex, decoder, isLoop);
        } finally {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                Logger.d("Movie.AudioExtractor", "release MediaCodec");
            }
            if (extractor != null) {
                extractor.release();
                Logger.d("Movie.AudioExtractor", "release MediaExtractor");
            }
            if (fd != null) {
                fd.close();
            }
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with "audio/", or -1 when there
     * is none; both callers treat -1 as fatal.
     */
    static int findAudioTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                if (DebugConfig.DEBUG)
                    Logger.d("Movie.AudioExtractor", "Extractor selected track " + i + " (" + mime + "): " + format);
                return i;
            }
        }
        return -1;
    }


    /**
     * Each pass feeds at most one compressed sample into the decoder and drains at most one
     * decoded buffer, so input and output advance together. The loop ends when the end-of-stream
     * flag comes out of the decoder or when stop() is requested.
     */
    private void decodeLoop(MediaExtractor extractor, int trackIndex, MediaCodec decoder, boolean isLoop) {
        int inputCount = 0;
        boolean outputDone = false;
        boolean inputDone = false;

        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();

        // A value of -1 means no input has been queued yet. It becomes the time of the first input
        // buffer and is set to 0 after the first output buffer, so the startup lag is logged once.
        long startWhen = -1;

        while (!outputDone) {
            if (DebugConfig.DEBUG)
                Logger.d("Movie.AudioExtractor", "loop");

            if (stopRequested) {
                Logger.d("Movie.AudioExtractor", "Stop requested");
                break;
            }

            if (!inputDone) {
                int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    if (startWhen == -1) {
                        startWhen = System.nanoTime();
                    }
                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];

                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    // A negative size means the extractor has run past the last sample.
                    if (chunkSize < 0) {
                        Logger.i("Movie.AudioExtractor", "chunkSize < 0");
                        // In loop mode the extractor rewinds and the first sample is queued at
                        // once, so end of stream is never signalled and decoding runs until
                        // stop().
                        if (isLoop) {
                            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            chunkSize = extractor.readSampleData(inputBuf, 0);
                            if (extractor.getSampleTrackIndex() != trackIndex) {
                                Logger.w("Movie.AudioExtractor", "WEIRD: got sample from track " +
                                        extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                            }

                            decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, extractor.getSampleTime(), 0);

                            if (DebugConfig.DEBUG)
                                Logger.d("Movie.AudioExtractor", "submitted frame " + inputCount + " to dec, size=" + chunkSize);

                            inputCount++;

                            extractor.advance();
                        } else {
                            // Without looping, an empty buffer flagged end-of-stream is queued
                            // once, and inputDone stops any further input while the remaining
                            // output is drained.
                            decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                            inputDone = true;

                            if (DebugConfig.DEBUG)
                                Logger.d("Movie.AudioExtractor", "sent input EOS");
                        }
                    } else {
                        if (extractor.getSampleTrackIndex() != trackIndex) {
                            Logger.w("Movie.AudioExtractor", "WEIRD: got sample from track " +
                                    extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                        }

                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, extractor.getSampleTime(), 0);

                        if (DebugConfig.DEBUG)
                            Logger.d("Movie.AudioExtractor", "submitted frame " + inputCount + " to dec, size=" + chunkSize);
                        inputCount++;

                        extractor.advance();
                    }
                } else {
                    if (DebugConfig.DEBUG)
                        Logger.d("Movie.AudioExtractor", "input buffer not available");
                }
            }


            // Fetched every pass so that the array refreshed after INFO_OUTPUT_BUFFERS_CHANGED is
            // the one indexed below.
            ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
            int outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);

            if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (DebugConfig.DEBUG)
                    Logger.d("Movie.AudioExtractor", "no output from decoder available");
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                if (DebugConfig.DEBUG)
                    Logger.d("Movie.AudioExtractor", "decoder output buffers changed");
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = decoder.getOutputFormat();

                if (DebugConfig.DEBUG)
                    Logger.d("Movie.AudioExtractor", "decoder output format changed: " + newFormat);
            } else if (outputBufIndex < 0) {
                throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " +
                        outputBufIndex);
            } else {

                if (startWhen != 0) {
                    long delay = System.nanoTime() - startWhen;
                    Logger.d("Movie.AudioExtractor", "startup lag " + (delay / 1E06) + " ms");
                    startWhen = 0;
                }

                if (DebugConfig.DEBUG)
                    Logger.d("Movie.AudioExtractor", "surface decoder given buffer " + outputBufIndex + " (size=" + bufferInfo.size + ")");
                // The end-of-stream buffer can still carry data, so it is written out below before
                // the loop ends.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (DebugConfig.DEBUG)
                        Logger.d("Movie.AudioExtractor", "output EOS");
                    outputDone = true;
                }

                final boolean doRender = (bufferInfo.size != 0);

                if (consumer != null && bufferInfo.size != 0) {
                    if (pcmBuffer == null || pcmBuffer.length < bufferInfo.size) {
                        pcmBuffer = new byte[bufferInfo.size];
                    }
                    decoderOutputBuffers[outputBufIndex].get(pcmBuffer, 0, bufferInfo.size);
                    // After a loop rewind the decoder's times start again from the beginning;
                    // clamping to nextPresentationTimeUs keeps the stream moving forward.
                    if (bufferInfo.presentationTimeUs < nextPresentationTimeUs) {
                        bufferInfo.presentationTimeUs = nextPresentationTimeUs;
                    }
                    consumer.writeData(pcmBuffer, bufferInfo.size, bufferInfo.presentationTimeUs, bytesPerMs);

                    if (DebugConfig.DEBUG)
                        Logger.d("Movie.AudioExtractor", "writeData, presentationTimeUs: " + bufferInfo.presentationTimeUs);

                    // Duration in whole ms, rounded up: 4096 bytes at 176 bytes per ms is 23
                    // remainder 48, so 24 ms, and the next chunk may start no earlier than this
                    // one plus 24000 us.
                    int durationMs = bufferInfo.size / bytesPerMs +
                            ((bufferInfo.size % bytesPerMs) > 0 ? 1 : 0);

                    nextPresentationTimeUs = bufferInfo.presentationTimeUs + durationMs * 1000L;
                }

                decoder.releaseOutputBuffer(outputBufIndex, doRender);
            }
        }
    }


    /**
     * Runs decode() on a thread named "Movie Player". startPlayback() starts it, stop() sets the
     * extractor's stop flag, and awaitFinished() blocks until run() has left decode().
     */
    public static class PlayerThread implements Runnable {
        private Thread thread;

        private OnFinishedListener listener;

        private final Object finishLock = new Object();

        private final Object loopLock = new Object();
        private boolean looping;

        private boolean finished = false;

        private AudioExtractor extractor;

        public PlayerThread(AudioExtractor extractor, OnFinishedListener listener) {
            this.extractor = extractor;
            this.listener = listener;
        }

        /**
         * The loop flag is published under loopLock before the thread starts, and run() reads it
         * under the same lock.
         */
        public void startPlayback(boolean isLoop) {
            thread = new Thread(this, "Movie Player");
            synchronized (loopLock) {
                looping = isLoop;
            }
            thread.start();
        }


        public void stop() {
            extractor.stop();
        }

        /**
         * Waits until run() sets finished; interrupts are swallowed and waiting continues, so it
         * returns only after decode() ends.
         */
        public void awaitFinished() {
            synchronized (finishLock) {
                while (!finished) {
                    try {
                        finishLock.wait();
                    } catch (InterruptedException ie) { }
                }
            }
        }

        @Override
        public void run() {
            try {
                boolean loop;
                synchronized (loopLock) {
                    loop = looping;
                }
                extractor.decode(loop);
            } catch (IOException ioe) {
                // An IOException is rethrown unchecked on the player thread, but the finally block
                // first marks completion and calls the listener.
                throw new RuntimeException(ioe);
            } finally {
                synchronized (finishLock) {
                    finished = true;
                    finishLock.notifyAll();
                }
                // Called on the player thread after waiters are released, even when decode()
                // threw.
                listener.onFinished();
            }
        }
    }

}

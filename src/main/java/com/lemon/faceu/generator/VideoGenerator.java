/*
 * Runs the export on one worker thread. start() begins a cut that copies samples until the stream
 * ends, the clip ends or stopped is set. The thread then checks stopped under the object's lock
 * before it creates and starts the GlComposer. stop() takes the same lock, so a composer is either
 * never made or is stopped. The result reaches the listener through report(). report() delivers
 * nothing once stop() has run, and nothing on a stop during the cut. Set the listener before
 * start(), because nothing reports a result delivered earlier.
 */
package com.lemon.faceu.generator;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lemon.faceu.common.ffmpeg.VideoMetadata;
import com.lemon.faceu.openglfilter.compose.GlComposer;
import com.lemon.faceu.openglfilter.compose.MediaSource;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Makes the video that a decorated album video is saved or shared from: the clip of the source
 * from startUs, durationUs long, drawn through the chosen filter group into outputPath, with no
 * sound when silent. The clip is first cut from the source as it is (from the key frame at or
 * before its start) into a file beside the output; a GlComposer then draws it through the filter
 * in the source's size and rotation, and the cut file is deleted. The listener hears the result on
 * the working thread; after stop() it hears nothing.
 */
public class VideoGenerator {
    private static final String TAG = "VideoGenerator";

    public interface GenerateListener {
        void onExportResult(boolean success);
    }

    private final String sourcePath;
    private final GpuFilter filter;
    private final int filterIndex;
    private final String stickerName;
    private final long startUs;
    private final long durationUs;
    private final String outputPath;
    private final boolean silent;
    /**
     * Written by stop() on the caller's thread and read on the worker and composer threads, hence
     * volatile, like stopped.
     */
    private volatile GenerateListener listener;
    private volatile boolean stopped;
    private Thread cutThread;
    /**
     * Made on the worker thread and cleared by stop(); both happen under this object's lock.
     */
    private GlComposer composer;

    /**
     * outputWidth and outputHeight are -1: the video keeps the source's size, the only one made.
     */
    public VideoGenerator(String sourcePath, GpuFilter filter, int filterIndex, String stickerName,
                          int startUs, int durationUs, int outputWidth, int outputHeight,
                          String outputPath, boolean silent) {
        this.sourcePath = sourcePath;
        this.filter = filter;
        this.filterIndex = filterIndex;
        this.stickerName = stickerName;
        // The int microseconds are widened to long, so a clip's start and length can each be at
        // most 2,147,483,647 us, about 35.8 minutes.
        this.startUs = startUs;
        this.durationUs = durationUs;
        this.outputPath = outputPath;
        this.silent = silent;
    }

    public void setListener(GenerateListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        // Reset here, so a stop() that came before this start() does not cancel the new run.
        stopped = false;
        Logger.i(TAG, "generate %s from %d us for %d us, filter %d, sticker %s", sourcePath, startUs,
                durationUs, filterIndex, stickerName);
        cutThread = new Thread("VideoGenerator") {
            @Override
            public void run() {
                // The cut file sits beside the output: out.mp4 gives out.mp4.cut.mp4.
                final File cutFile = new File(outputPath + ".cut.mp4");
                int rotation;
                try {
                    // The source rotation is used twice, as the cut file's orientation hint and as
                    // the composer's rotation.
                    rotation = new VideoMetadata(sourcePath).getRotation();
                    cut(cutFile.getPath(), rotation);
                } catch (Exception e) {
                    Logger.e(TAG, "cut %s failed, %s", sourcePath, e.getMessage());
                    cutFile.delete();
                    // Any failure in reading the metadata or in cutting deletes the partial file
                    // and reports failure. report() stays silent if stop() has already run.
                    report(false);
                    return;
                }
                // Holding the lock from the check to composer.start() keeps stop() from running in
                // between and leaving a composer that nobody stops.
                synchronized (VideoGenerator.this) {
                    // A stop during the cut only ends the copy loop early, and cut() returns
                    // normally. This check therefore keeps a shortened clip from being composed,
                    // and no result is reported.
                    if (stopped) {
                        cutFile.delete();
                        return;
                    }
                    composer = new GlComposer(cutFile.getPath(), null, null, outputPath, !silent, true, filter, rotation);
                    composer.setListener(new MediaSource.Listener() {
                        @Override
                        public void onFinished() {
                            // The cut file is deleted on success and on error alike, so only the
                            // output remains.
                            cutFile.delete();
                            report(true);
                        }

                        @Override
                        public void onError(String message) {
                            Logger.e(TAG, "compose %s failed, %s", outputPath, message);
                            cutFile.delete();
                            report(false);
                        }
                    });
                    composer.start();
                }
            }
        };
        cutThread.start();
    }

    public synchronized void stop() {
        stopped = true;
        // Clearing the listener and setting stopped means a result that is already on its way is
        // dropped in report().
        listener = null;
        if (composer != null) {
            composer.stop();
            composer = null;
        }
    }

    private void report(boolean success) {
        // The listener is copied once, so a stop() between the check and the call cannot make the
        // call fail on null.
        GenerateListener l = listener;
        if (l != null && !stopped) {
            l.onExportResult(success);
        }
    }

    /** Copies the samples of the clip's time into path: the video track, and the sound unless silent. */
    private void cut(String path, int rotation) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        // MediaMuxer may be stopped only after it started, so this flag decides whether finally
        // calls stop().
        boolean started = false;
        try {
            extractor.setDataSource(sourcePath);
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(rotation);
            // Maps each extractor track to its muxer track, or to -1 for a track that is dropped.
            int[] tracks = new int[extractor.getTrackCount()];
            // Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE of the kept tracks; a
            // track declaring 2,000,000 bytes makes the buffer 2,000,000.
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                tracks[i] = -1;
                // && binds tighter than ||, so video tracks are always kept, audio only when not
                // silent, and any other track is dropped.
                if (mime != null && (mime.startsWith("video/") || !silent && mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    tracks[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            muxer.start();
            started = true;
            // Seeking to the key frame at or before startUs keeps the first video frame decodable.
            // The clip may therefore begin a little before startUs.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long firstUs = -1;
            while (!stopped) {
                int size = extractor.readSampleData(buffer, 0);
                long timeUs = extractor.getSampleTime();
                // The copy ends at the end of the stream or at the first sample past startUs +
                // durationUs; a durationUs of 0 or less copies to the end. With start 2,000,000
                // and duration 3,000,000 it stops at the first sample after 5,000,000 us.
                if (size < 0 || durationUs > 0 && timeUs > startUs + durationUs) {
                    break;
                }
                // Timestamps are shifted so the first copied sample is at 0. If it is at
                // 1,800,000, a sample at 2,000,000 is written at 200,000, and one earlier than the
                // first is clamped to 0.
                if (firstUs < 0) {
                    firstUs = timeUs;
                }
                int track = tracks[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    // The key-frame flag is carried over so the muxer marks sync frames in the cut
                    // file.
                    boolean key = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                    info.set(0, size, Math.max(0, timeUs - firstUs), key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(track, buffer, info);
                }
                extractor.advance();
            }
        } finally {
            // Runs on success, failure and stop alike, so the extractor and muxer are always
            // released.
            extractor.release();
            if (muxer != null) {
                if (started) {
                    muxer.stop();
                }
                muxer.release();
            }
        }
    }
}

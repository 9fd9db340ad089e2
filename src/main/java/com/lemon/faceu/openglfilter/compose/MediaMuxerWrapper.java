/*
 * Tracks are registered with addTrack before start, after which the list is fixed. The loop thread
 * polls each track's dequeueFormat round-robin until all have a format, then adds them to
 * MediaMuxer in registration order, so muxer indices follow that order. It then drains every track
 * repeatedly until release sets stopRequested, and runs one final drain with isEos true.
 */
package com.lemon.faceu.openglfilter.compose;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the tracks added to it into one mp4 file. After start() a thread of its own waits for
 * every track's format, starts the muxer and drains the tracks until release(), which drains them
 * a last time and closes the file.
 */
public class MediaMuxerWrapper {
    private static final String TAG = "MediaMuxerWrapper";

    final MediaMuxer muxer;
    /**
     * The list is changed only before the thread exists and is read only by that thread
     * afterwards.
     */
    final List<MuxerTrack> tracks = new ArrayList<>();
    Thread thread;
    volatile boolean stopRequested;
    /**
     * The loop thread sets this flag, and release reads it after join, which makes the write
     * visible.
     */
    boolean muxerStarted;

    public MediaMuxerWrapper(File outputFile) throws IOException {
        muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public synchronized void addTrack(MuxerTrack track) {
        // The loop sizes its arrays once, so a track added later would never be written.
        if (thread != null) {
            throw new IllegalStateException("tracks must be added before start");
        }
        tracks.add(track);
    }

    public synchronized void start() {
        // A second start is ignored.
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "muxer");
        thread.start();
    }

    void loop() {
        int[] trackIndices = new int[tracks.size()];
        MediaFormat[] formats = new MediaFormat[tracks.size()];
        int formatCount = 0;
        // A track's dequeueFormat may block, for up to 50 ms in VideoEncoder, which paces this
        // loop.
        while (!stopRequested && formatCount < formats.length) {
            for (int i = 0; i < formats.length; i++) {
                if (formats[i] == null) {
                    formats[i] = tracks.get(i).dequeueFormat(muxer);
                    if (formats[i] != null) {
                        formatCount++;
                    }
                }
            }
        }
        // If stopped before every track had a format, nothing is drained and the muxer is never
        // started.
        if (formatCount < formats.length) {
            Logger.w(TAG, "stopped before every track had its format");
            return;
        }
        for (int i = 0; i < formats.length; i++) {
            // MediaMuxer requires every track to be added before its start.
            trackIndices[i] = muxer.addTrack(formats[i]);
        }
        muxer.start();
        muxerStarted = true;

        // Pacing here comes from each track's own dequeue timeout.
        while (!stopRequested) {
            for (int i = 0; i < trackIndices.length; i++) {
                tracks.get(i).drain(muxer, trackIndices[i], false);
            }
        }
        // The final pass with isEos true lets each track end its stream and flush its remaining
        // output.
        for (int i = 0; i < trackIndices.length; i++) {
            tracks.get(i).drain(muxer, trackIndices[i], true);
        }
    }

    /**
     * Ends the file; a muxer that never started (no track gave its format) writes nothing.
     */
    public void release() {
        Thread t;
        synchronized (this) {
            // Taking the lock means a start running concurrently either created the thread already
            // or sees nothing special; the field is read consistently.
            stopRequested = true;
            t = thread;
        }
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            if (muxerStarted) {
                // MediaMuxer.stop throws IllegalStateException in some cases, such as when no
                // sample was written. It is caught so release still runs.
                muxer.stop();
            }
        } catch (IllegalStateException e) {
            Logger.e(TAG, "stop muxer failed: " + e.getMessage());
        }
        muxer.release();
    }
}

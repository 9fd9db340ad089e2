package com.lemon.faceu.sdk.media;

import io.reactivex.Observable;

/**
 * A media file decoded into frames: pick tracks, start, wait for frames (loadFrames emits when the
 * given tracks have frames), then take them with getFrame and remove.
 */
public interface FrameSource {

    void init() throws MediaException;

    void uninit();

    int[] getTrackIndices();

    TrackInfo getTrackInfo(int trackIndex);

    void setSelectedTracks(int[] trackIndices, int offset, int length);

    void seek(long timeUs) throws MediaException;

    boolean hasFrames();

    Observable<Integer> loadFrames(int... trackIndices);

    /**
     * getFrame leaves the frame in place; remove drops it so the next call gives the following
     * one.
     */
    FrameInfo getFrame(int trackIndex);

    void remove(int trackIndex);

    void start() throws MediaException;

    void stop();
}

package com.lemon.faceu.sdk.media;

import io.reactivex.Observable;

/**
 * Reads the frames of a media file track by track: pick tracks, start loading, wait for frames
 * (readFrames emits when the picked tracks have frames), then peek and remove them in order.
 */
public interface FrameReader {

    void init();

    void uninit();

    int[] getTrackIndexes();

    TrackInfo getTrackInfo(int trackIndex);

    void setSelectedTracks(int[] trackIndexes, int offset, int length);

    void seek(long timeUs);

    void startLoading();

    void stopLoading();

    boolean hasAllTracksFrames();

    Observable<Integer> readFrames(int... trackIndexes);

    /**
     * peekFrame leaves the frame in place; remove drops it so the next peek gives the following
     * frame.
     */
    FrameInfo peekFrame(int trackIndex);

    void remove(int trackIndex);
}

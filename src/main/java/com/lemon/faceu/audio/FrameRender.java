package com.lemon.faceu.audio;

import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.TrackInfo;

/**
 * Used to render a track with specific duration.
 * @see FramePlayer
 */
public interface FrameRender {
    /**
     * Accept or reject this track.
     */
    boolean accepts(TrackInfo track);

    /**
     * Configure this render with the track info.
     */
    void configure(TrackInfo track);

    /**
     * Render the frame.
     * @param pts The frame timestamp which will be displayed(usually the cur media timestamp).
     */
    void renderFrame(FrameInfo frame, long pts);

    /**
     * Reset this render to initial state.
     */
    void reset();

    /**
     * Quit this render.
     */
    void stop();
}

package com.lemon.faceu.openglfilter.compose;

import android.media.MediaFormat;
import android.media.MediaMuxer;

/**
 * Encoder output a muxer pulls from: its format first, then drained samples, then release.
 */
public interface MuxerTrack {
    MediaFormat dequeueFormat(MediaMuxer muxer);
    void drain(MediaMuxer muxer, int trackIndex, boolean isEos);
    void release();
}

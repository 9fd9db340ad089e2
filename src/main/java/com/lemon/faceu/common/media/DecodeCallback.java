/*
 * Receives decoder events; only onEndOfStream must be implemented, and the format, frame and error
 * hooks default to doing nothing.
 */
package com.lemon.faceu.common.media;

import android.media.MediaFormat;

import com.lemon.faceu.sdk.media.FrameInfo;

public interface DecodeCallback {

    default void onFormatChanged(MediaFormat format) {
    }

    default void onFrameDecoded(FrameInfo frame) {
    }

    void onEndOfStream();

    default void onError(Exception e) {
    }
}

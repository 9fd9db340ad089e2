package com.lemon.faceu.common.media;

import android.media.MediaFormat;

import com.lemon.faceu.sdk.media.FrameInfo;

/**
 * Receives FrameDecoder results on the decoder thread; calls stop once it is canceled.
 */
public interface DecodeCallback {

    void onFormatChanged(MediaFormat format);

    void onFrameDecoded(FrameInfo frame);

    void onEndOfStream();

    void onError(Exception e);
}

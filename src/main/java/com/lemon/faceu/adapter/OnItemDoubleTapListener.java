package com.lemon.faceu.adapter;

/**
 * Told of a DoubleTap on a session row, with the row's talker id.
 */
public interface OnItemDoubleTapListener {
    /**
     * Called from the row's touch listener, so on the UI thread.
     */
    void onItemDoubleTap(String talkerId);
}

package com.lemon.faceu.adapter;

/**
 * Told of a SingleTap on a session row, with the row's talker id.
 */
public interface OnItemSingleTapListener {
    /**
     * Comes only once a double tap is ruled out, so slightly after the touch.
     */
    void onItemSingleTap(String talkerId);
}

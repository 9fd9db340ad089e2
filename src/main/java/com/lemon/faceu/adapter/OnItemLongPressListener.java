package com.lemon.faceu.adapter;

/**
 * Told of a LongPress on a session row, with the row's talker id.
 */
public interface OnItemLongPressListener {
    /**
     * Fires while the finger is still held down on the row.
     */
    void onItemLongPress(String talkerId);
}

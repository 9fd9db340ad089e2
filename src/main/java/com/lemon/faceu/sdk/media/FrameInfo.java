package com.lemon.faceu.sdk.media;

/**
 * One decoded frame: its bytes (the first len of data), time stamp in microseconds, the track it
 * belongs to and, for video, its size.
 */
public class FrameInfo {
    public int trackIndex;
    public byte[] data;
    /**
     * Only the first len bytes of data hold the frame.
     */
    public long len;
    public long pts;
    public int width;
    public int height;
}

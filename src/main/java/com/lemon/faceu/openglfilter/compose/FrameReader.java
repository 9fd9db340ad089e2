package com.lemon.faceu.openglfilter.compose;

/**
 * Takes the frames a renderer draws: the renderer enters before it draws a frame and exits after,
 * so that the reader gets each frame whole.
 */
public interface FrameReader {
    /**
     * Each enterReader is paired with an exitReader once the frame is drawn.
     */
    void enterReader();

    void exitReader();

    void stop();
}

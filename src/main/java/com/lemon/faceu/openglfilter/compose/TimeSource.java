package com.lemon.faceu.openglfilter.compose;

/**
 * Gives the current media time in microseconds.
 */
public interface TimeSource {
    /**
     * get current media time
     * @return media time, unit is US
     */
    long getCurrentTimeUs();
}

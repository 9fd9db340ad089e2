/*
 * Receives a chunk of raw bytes with its absolute start time and byte rate.
 */
package com.lemon.faceu.openglfilter.compose;

public interface DataWriter {
    public void writeData(byte [] data, int size, long absPresentationTimeUs,
                          int bytesPerMillSecond);
}

package com.lemon.faceu.openglfilter.compose;

/**
 * Data producer that DataWriter targets attach to and detach from; started and released as a
 * whole.
 */
public interface WriterPipeline {
    public void addWriter(DataWriter writer);
    public void removeWriter(DataWriter writer);
    public void release();
    public void start();
}

package com.lemon.faceu.openglfilter.common;

/**
 * State of the filter library shared by the filters: which camera is in use.
 */
public class FilterManager {
    private static final FilterManager sInstance = new FilterManager();

    /**
     * Volatile so a change made on one thread is seen by the filters on another.
     */
    private volatile boolean frontFace;

    public static FilterManager getInstance() {
        return sInstance;
    }

    public void setFrontFace(boolean frontFace) {
        this.frontFace = frontFace;
    }

    /**
     * Beautify stays on with no face in view while the front camera is in use.
     */
    public boolean isBeautifyAlwaysOn() {
        return frontFace;
    }
}

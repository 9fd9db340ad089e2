package com.lemon.faceu.sdk.utils;

/**
 * Types of the stream helpers; DiskCache.open takes a ReadCallback (no caller calls members of it
 * yet).
 */
public class IoUtils {

    /**
     * No members yet, so an implementer has nothing to supply.
     */
    public interface ReadCallback {
    }
}

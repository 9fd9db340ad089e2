/*
 * Unchecked exception that stores the path of the failing source.
 */
package com.lemon.faceu.audio;

public class SourceException extends RuntimeException {

    private String path;

    public SourceException(String path) {
        this.path = path;
    }
}

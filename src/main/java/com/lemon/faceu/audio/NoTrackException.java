/*
 * Signals that no track of a source suited any given render.
 */
package com.lemon.faceu.audio;

public class NoTrackException extends SourceException {

    public NoTrackException(String path) {
        super(path);
    }
}

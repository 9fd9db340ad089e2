package com.lemon.faceu.sdk.media;

/**
 * A media source, decoder or recorder that cannot go on: the message names what failed (a path, a
 * component). Unchecked: the readers' callers (FramePlayer's track setup, getTrackIndexes) let it
 * pass without a throws clause.
 */
public class MediaException extends RuntimeException {

    public MediaException(String message) {
        super(message);
    }

    public MediaException(String message, Throwable cause) {
        super(message, cause);
    }

    public MediaException(String component, String message) {
        // For example ("decoder", "no track") gives the message "decoder: no track".
        super(component + ": " + message);
    }
}

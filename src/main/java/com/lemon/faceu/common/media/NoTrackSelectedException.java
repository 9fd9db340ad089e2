/*
 * Thrown by start when the selection is empty or matches no known track.
 */
package com.lemon.faceu.common.media;

import com.lemon.faceu.sdk.media.MediaException;

public class NoTrackSelectedException extends MediaException {
    public NoTrackSelectedException(String path) {
        super(path);
    }
}

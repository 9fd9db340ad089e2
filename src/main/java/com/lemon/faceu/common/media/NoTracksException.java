/*
 * Signals a source whose extractor reports zero tracks, carrying only its path.
 */
package com.lemon.faceu.common.media;

import com.lemon.faceu.sdk.media.MediaException;

public class NoTracksException extends MediaException {
    public NoTracksException(String path) {
        super(path);
    }
}

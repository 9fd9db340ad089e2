/*
 * Signals a source that has tracks but none whose mime starts with "video/".
 */
package com.lemon.faceu.common.media;

import com.lemon.faceu.sdk.media.MediaException;

public class NoVideoTrackException extends MediaException {
    public NoVideoTrackException(String path) {
        super(path);
    }
}

/*
 * MediaException base for frame loader failures, carrying only the source path.
 */
package com.lemon.faceu.common.media;

import com.lemon.faceu.sdk.media.MediaException;

public class FrameLoaderException extends MediaException {

    public FrameLoaderException(String path) {
        super(path);
    }
}

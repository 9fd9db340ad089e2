/*
 * A MediaException for decode failures that also keeps the underlying exception in the
 * package-visible cause field.
 */
package com.lemon.faceu.common.media;

import com.lemon.faceu.sdk.media.MediaException;

public class DecodeException extends MediaException {

    Exception cause;

    public DecodeException(Exception cause, String component, String message) {
        super(component, message);
        this.cause = cause;
    }
}

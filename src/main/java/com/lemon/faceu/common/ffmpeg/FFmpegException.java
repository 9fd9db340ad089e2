package com.lemon.faceu.common.ffmpeg;

import com.lemon.faceu.sdk.media.MediaException;

/**
 * A failed FFmpeg call: the error code it answered (or its logic and FFmpeg error parts) and what
 * was being done.
 */
public class FFmpegException extends MediaException {

    final long errorCode;

    public FFmpegException(long errorCode, String message) {
        super("FFmpeg", message + ", error: " + errorCode);
        this.errorCode = errorCode;
    }

    public FFmpegException(int logicError, int ffmpegError, String message) {
        super("FFmpeg", message + ", logic error: " + logicError + ", ffmpeg error: " + ffmpegError);
        // The logic error goes in the high 32 bits and the FFmpeg error in the low 32. The mask
        // stops a negative FFmpeg code spreading into the high half: 2 and -1 give 0x2FFFFFFFF.
        this.errorCode = ((long) logicError << 32) | (ffmpegError & 0xffffffffL);
    }

    public long getErrorCode() {
        return errorCode;
    }
}

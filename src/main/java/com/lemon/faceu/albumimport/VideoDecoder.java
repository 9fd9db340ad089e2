/*
 * Wraps a native FFmpeg decoder handle, opened on a file path, that yields decoded frames and
 * track details. The handle is created in the constructor and released by uninit. The width,
 * height and rotation are read lazily, each at most once, with a volatile field and double-checked
 * locking on a private lock, where -1 means not read yet. Native result codes become null returns
 * or FFmpegException throws.
 */
package com.lemon.faceu.albumimport;

import com.lemon.faceu.common.ffmpeg.FFmpegException;
import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.MediaException;
import com.lemon.faceu.sdk.media.TrackInfo;
import com.lemon.faceu.sdk.utils.FuFFmpeg;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.sdk.c.DeviceUtils;

public class VideoDecoder {
    private String filePath;
    private long nativeHandle;
    private int outputWidth, outputHeight;
    private volatile int originalWidth;
    private volatile int originalHeight;
    private volatile int rotation;
    private Object lock;

    public VideoDecoder(String filePath) {
        this.filePath = filePath;

        // The second argument is half the CPU count with integer division, so a single-core device
        // passes 0.
        nativeHandle = FuFFmpeg.dcreate(filePath, DeviceUtils.getCpuCount() / 2);
        lock = new Object();

        originalWidth = -1;
        originalHeight = -1;
        rotation = -1;
    }

    public synchronized void setOutputWidth(int w) {
        outputWidth = w;
    }

    public synchronized void setOutputHeight(int h) {
        outputHeight = h;

    }

    /**
     * Checks rotation once without the lock and again inside it, so concurrent first calls read
     * the file only once; the volatile field makes the stored value visible to other threads.
     * Rotation comes from the file path, not the native handle.
     */
    public int getRotation() throws MediaException {
        if (rotation == -1) {
            synchronized (lock) {
                if (rotation == -1) {
                    rotation = StringUtils.getVideoRotation(filePath);
                }
            }
        }

        return rotation;
    }

    public int getOriginalWidth() throws MediaException {
        if (originalWidth == -1) {
            synchronized (lock) {
                if (originalWidth == -1) {
                    originalWidth = FuFFmpeg.dgetOriginalWidth(nativeHandle);
                }
            }
        }

        return originalWidth;
    }

    public int getOriginalHeight() throws MediaException {
        if (originalHeight == -1) {
            synchronized (lock) {
                if (originalHeight == -1) {
                    originalHeight = FuFFmpeg.dgetOriginalHeight(nativeHandle);
                }
            }
        }

        return originalHeight;
    }

    /**
     * Splits the native result into a logic code and an FFmpeg code: logic code 0 returns the
     * filled FrameInfo, 1 returns null, and any other value throws with both codes. Unlike
     * getTrackInfo, this method is not synchronized.
     */
    public FrameInfo getNextFrame() throws MediaException {
        FrameInfo frameInfo = new FrameInfo();

        long result = FuFFmpeg.dgetNextFrame(nativeHandle, frameInfo);
        int logicErrorCode = FuFFmpeg.getLogicError(result);
        int ffmpegErrorCode = FuFFmpeg.getFFmpegError(result);

        if (logicErrorCode == 1) {
            return null;
        } else if (logicErrorCode != 0) {
            throw new FFmpegException(logicErrorCode, ffmpegErrorCode, "failed to get next frame!");
        }

        return frameInfo;
    }

    public synchronized TrackInfo getTrackInfo(int trackIndex) {
        TrackInfo trackInfo = new TrackInfo();
        long result = FuFFmpeg.dgetTrackInfo(nativeHandle, trackIndex, trackInfo);
        // Any non-zero native result throws, so callers never get a partly filled TrackInfo.
        if (result != 0) {
            throw new FFmpegException(result, "failed to get track indexs");
        }

        return trackInfo;
    }

    /**
     * Sets the handle to -1 after releasing it, so a second call does nothing.
     */
    public void uninit() {
        if (nativeHandle != -1) {
            FuFFmpeg.drelease(nativeHandle);
            nativeHandle = -1;
        }
    }
}

/*
 * Reads single decoded video frames as RGBA byte arrays through a native FuFFmpeg handle opened on
 * a file path in the constructor. readFrame pushes the requested output size to the native side
 * when it changes, locates the first video track once, seeks to the timestamp and pulls frames
 * until one from that track appears. Duration, rotation and original size are fetched lazily and
 * cached in volatile fields, with -1 meaning not yet read.
 */
package com.lemon.faceu.common.ffmpeg;

import com.lemon.faceu.sdk.c.DeviceUtils;
import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.MediaException;
import com.lemon.faceu.sdk.media.TrackInfo;
import com.lemon.faceu.sdk.utils.FuFFmpeg;
import com.lemon.faceu.sdk.utils.JniEntry;

import java.util.Arrays;

public class VideoFrameReader {
    private String path;
    private long handle;
    /**
     * -1 until readFrame finds a video track; that index is then reused for every later frame.
     */
    private int trackIndex = -1;

    private volatile int originalWidth;
    private volatile int originalHeight;
    private volatile long mDuration;
    private volatile long rotation;

    /**
     * Last size sent to the native decoder; both start at 0, so a first request of 0 sends
     * nothing.
     */
    private int outputWidth;
    private int outputHeight;

    public VideoFrameReader(String path) {
        this.path = path;
        this.originalWidth = -1;
        this.originalHeight = -1;
        this.mDuration = -1;
        this.rotation = -1;
        // Integer division: 8 cores pass 4, a single core passes 0.
        this.handle = FuFFmpeg.dcreate(this.path, DeviceUtils.getCpuCount() / 2);
    }

    public synchronized byte[] readFrame(int timestamp, int targetWidth, int targetHeight)
            throws MediaException {
        if (targetWidth != this.outputWidth) {
            FuFFmpeg.dsetOutputWidth(handle, targetWidth);
            this.outputWidth = targetWidth;
        }

        if (targetHeight != this.outputHeight) {
            FuFFmpeg.dsetOutputHeight(handle, targetHeight);
            this.outputHeight = targetHeight;
        }

        // Track lookup happens until one is found; the first index whose info reports video wins.
        if (trackIndex == -1) {
            int[] indicies = getTrackIndexes();
            for (int index : indicies) {
                if (isVideoTrack(index)) {
                    trackIndex = index;
                    break;
                }
            }
        }

        if (trackIndex == -1) {
            throw new FFmpegException(3L, "没有视频轨道！");
        }

        long ret = FuFFmpeg.dseek(handle, timestamp);
        if (ret != 0) {
            throw new FFmpegException(ret, "cannot seek to pos:" + timestamp);
        }

        FrameInfo frameInfo = new FrameInfo();
        // Frames from other tracks are skipped; any nonzero native result aborts with an
        // exception.
        do {
            ret = FuFFmpeg.dgetNextFrame(handle, frameInfo);
            if (ret != 0) {
                throw new FFmpegException(ret, "解码失败！");
            }
        } while (frameInfo.trackIndex != trackIndex);

        // Four bytes per pixel, sized from the decoded frame rather than the targets: a 720x1280
        // frame yields 3,686,400 bytes.
        byte[] rgbaArray = new byte[frameInfo.width * frameInfo.height * 4];
        JniEntry.YUVtoRBGA(frameInfo.data, frameInfo.width, frameInfo.height, rgbaArray);

        return rgbaArray;
    }

    /**
     * Asks the native side for track indexes with room for 10; if the reported count is larger, it
     * retries with count + 1 slots. With 14 tracks the second call uses 15 ints and the result
     * holds elements 1 through 14.
     */
    private int[] getTrackIndexes() {
        // the first element holds the number of tracks, the track indexes follow it
        int size = 11;
        int[] indicies = new int[size];
        long ret = FuFFmpeg.dgetTracks(handle, indicies, size);
        if (ret != 0) {
            throw new FFmpegException(ret, "failed to get track indexs");
        }

        int trackNum = indicies[0];
        // Zero tracks is raised as an error rather than returned as an empty array.
        if (trackNum == 0) {
            throw new FFmpegException(3L, "no tracks!!");
        } else if (trackNum > size - 1) {
            int increaseSize = trackNum + 1;
            indicies = new int[increaseSize];
            ret = FuFFmpeg.dgetTracks(handle, indicies, increaseSize);
            if (ret != 0) {
                throw new FFmpegException(ret, "failed to get track indexs");
            }

            trackNum = indicies[0];
            if (trackNum == 0) {
                throw new FFmpegException(3L, "no tracks!!");
            }
        }

        return Arrays.copyOfRange(indicies, 1, trackNum + 1);
    }

    private boolean isVideoTrack(int trackIndex) {
        TrackInfo trackInfo = new TrackInfo();
        long ret = FuFFmpeg.dgetTrackInfo(handle, trackIndex, trackInfo);
        if (ret != 0) {
            throw new FFmpegException(ret, "failed to get track info for index:" + trackIndex);
        }

        return trackInfo.isVideoType;
    }

    public long getDuration() throws MediaException {
        // Double-checked lazy read; the volatile field makes the cached value visible to other
        // threads. A native result of -1 can't be told apart from unset, so it would be fetched
        // again on the next call.
        if (mDuration == -1) {
            synchronized (this) {
                if (mDuration == -1) {
                    mDuration = FuFFmpeg.dgetDuration(handle);
                }
            }
        }

        return mDuration;
    }

    public long getRotation() throws MediaException {
        if (rotation == -1) {
            synchronized (this) {
                if (rotation == -1) {
                    rotation = FuFFmpeg.dgetRotation(handle);
                }
            }
        }

        return rotation;
    }

    public int getOriginalWidth() throws MediaException {
        if (originalWidth == -1) {
            synchronized (this) {
                if (originalWidth == -1) {
                    originalWidth = FuFFmpeg.dgetOriginalWidth(handle);
                }
            }
        }

        return originalWidth;
    }

    public int getOriginalHeight() throws MediaException {
        if (originalHeight == -1) {
            synchronized (this) {
                originalHeight = FuFFmpeg.dgetOriginalHeight(handle);
            }
        }

        if (originalHeight == -1) {
        }

        return originalHeight;
    }
}

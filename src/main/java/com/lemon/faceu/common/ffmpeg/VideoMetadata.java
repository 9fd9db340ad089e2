package com.lemon.faceu.common.ffmpeg;

import android.media.MediaMetadataRetriever;

/**
 * What the file of a video tells about it: its length in microseconds, its rotation in degrees and
 * its picture size as stored (before the rotation). Each getter reads the file again; one that
 * can't be read throws.
 */
public class VideoMetadata {
    private final String path;

    public VideoMetadata(String path) {
        this.path = path;
    }

    public long getDuration() {
        // The key gives milliseconds, and times 1000 makes microseconds: 2500 ms becomes 2500000.
        // A missing value throws from parseLong.
        return Long.parseLong(read(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
    }

    public int getRotation() {
        String rotation = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // A file without a rotation entry counts as unrotated.
        return rotation == null ? 0 : Integer.parseInt(rotation);
    }

    public int getWidth() {
        return Integer.parseInt(read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
    }

    public int getHeight() {
        return Integer.parseInt(read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
    }

    private String read(int key) {
        // Each read uses a new retriever, released every time, even when setDataSource throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(key);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}

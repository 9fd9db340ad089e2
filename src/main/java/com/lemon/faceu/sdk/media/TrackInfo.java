package com.lemon.faceu.sdk.media;

/**
 * What a media file's track holds: a video track gives size, rotation and frame rate; an audio
 * track gives channels, sample rate and bytes.
 */
public class TrackInfo {
    public int trackIndex;
    /**
     * When true only the video fields are set, otherwise only the audio fields.
     */
    public boolean isVideoType;

    public int videoWidth;
    public int videoHeight;
    public int videoRotaion;
    public float videoFrameRate;

    public int audioChannels;
    public long audioChannelLayout;
    public int audioSamplesPerS;
    public int audioBytesPerSample;
    public int audioBytesPerS;
}

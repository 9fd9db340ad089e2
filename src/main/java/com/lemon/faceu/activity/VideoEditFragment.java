package com.lemon.faceu.activity;

/**
 * The video player of the decorate screen: plays the recorded video ("video_path") looping and
 * follows the screen's pause, resume, stop, mute and music switches. In music mode the video's own
 * sound is off, since the chosen music is played over it.
 */
public class VideoEditFragment extends SimpleVideoFragment {

    private boolean musicMode = false;
    private boolean silent = false;

    public VideoEditFragment() {
        setControlLayerHidden(true);
    }

    public void pausePlay() {
        pauseVideo();
    }

    public void resumePlay() {
        resumeVideo();
    }

    public void resume() {
        resumeVideo();
    }

    public void stopPlay() {
        if (videoView != null) {
            videoView.pause();
            videoView.seekTo(0);
        }
    }

    public void updateVideoPath(String path) {
        videoPath = path;
        if (videoView != null && path != null) {
            videoView.setVideoPath(path);
        }
    }

    public void setMusicMode(boolean musicMode) {
        this.musicMode = musicMode;
        muted = musicMode || silent;
        applyVolume();
    }

    @Override
    public void mute() {
        silent = true;
        super.mute();
    }

    public void unmute() {
        silent = false;
        muted = musicMode;
        applyVolume();
    }
}

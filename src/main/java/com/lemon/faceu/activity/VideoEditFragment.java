package com.lemon.faceu.activity;

import android.content.Context;

/**
 * The video player of the decorate screen: plays the recorded video ("video_path") looping and
 * follows the screen's pause, resume, stop, mute and music switches. In music mode the video's own
 * sound is off, since the chosen music is played over it.
 */
public class VideoEditFragment extends SimpleVideoFragment {

    private boolean musicMode = false;
    /**
     * muted is kept equal to musicMode || silent. For example, unmute() in music mode leaves the
     * video muted.
     */
    private boolean silent = false;
    private VideoEditListener listener;

    /**
     * The host (the parent fragment) shows its play button while playback is paused.
     */
    public interface VideoEditListener {
        void showPlayButton();
        void hidePlayButton();
        void released();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a parent fragment that implements the interface is told. Otherwise the play-button
        // calls are skipped.
        if (getParentFragment() instanceof VideoEditListener) {
            listener = (VideoEditListener) getParentFragment();
        }
    }

    @Override
    public void onDestroyView() {
        // super stops playback first, so released() comes after the player is gone.
        super.onDestroyView();
        if (listener != null) {
            listener.released();
        }
    }

    public VideoEditFragment() {
        // Set in the constructor so it is in place before onCreateView reads it. The host's play
        // button stands in for the controls.
        setControlLayerHidden(true);
    }

    public void pausePlay() {
        pauseVideo();
        if (listener != null) {
            listener.showPlayButton();
        }
    }

    public void resumePlay() {
        resumeVideo();
        if (listener != null) {
            listener.hidePlayButton();
        }
    }

    public void resume() {
        resumePlay();
    }

    public void stopPlay() {
        if (videoView != null) {
            // Stop means pause and rewind to the start. Unlike pausePlay it does not tell the host
            // to show its play button.
            videoView.pause();
            videoView.seekTo(0);
        }
    }

    public void updateVideoPath(String path) {
        videoPath = path;
        // Loads at once only when the view exists.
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

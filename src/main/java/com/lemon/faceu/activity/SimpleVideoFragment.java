/*
 * onCreateView builds the view tree in code and registers a prepared hook. The hook stores the
 * MediaPlayer, turns looping on, applies the current volume and starts playback if autoPlay is
 * set. The player reference exists only from preparation until onDestroyView. A mute before
 * preparation only records the flag, and applyVolume applies it once the player arrives.
 * setControlLayerHidden is read only in onCreateView, so it must be called before the view is
 * created. setAutoPlay must be called before the video is prepared.
 */
package com.lemon.faceu.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video given by the "video_path" argument, looping, in a plain VideoView. The host
 * chooses before it is shown whether it is muted, starts by itself and shows playback controls.
 */
public class SimpleVideoFragment extends Fragment {

    protected VideoView videoView;
    protected MediaPlayer player;
    protected String videoPath;
    protected boolean muted = false;
    protected boolean autoPlay = true;
    protected boolean controlLayerHidden = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        videoView = new VideoView(getContext());
        // "dont_fit_camera_ratio": the view keeps the video's own size instead of filling the screen.
        boolean keepRatio = getArguments() != null && getArguments().getBoolean("dont_fit_camera_ratio", false);
        // WRAP_CONTENT centred lets the VideoView take the video's size in the middle of the
        // container; MATCH_PARENT gives it the whole container.
        FrameLayout.LayoutParams lp = keepRatio
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(videoView, lp);
        if (!controlLayerHidden) {
            MediaController controller = new MediaController(getContext());
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
        }
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                player = mp;
                mp.setLooping(true);
                applyVolume();
                if (autoPlay) {
                    mp.start();
                }
            }
        });
        // Without arguments or a path, no video is set and the prepared hook never runs, so player
        // stays null and applyVolume does nothing.
        videoPath = getArguments() != null ? getArguments().getString("video_path") : null;
        if (videoPath != null) {
            videoView.setVideoPath(videoPath);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        if (videoView != null) {
            // Playback stops with the view. Clearing player keeps applyVolume from touching a
            // released player until a new view prepares one.
            videoView.stopPlayback();
        }
        player = null;
        super.onDestroyView();
    }

    public void mute() {
        muted = true;
        applyVolume();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setControlLayerHidden(boolean hidden) {
        this.controlLayerHidden = hidden;
    }

    public void pauseVideo() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    public void resumeVideo() {
        if (videoView != null && !videoView.isPlaying()) {
            videoView.start();
        }
    }

    protected void applyVolume() {
        if (player != null) {
            // Both channels get the same gain: 0 when muted, full volume otherwise.
            float volume = muted ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }
}

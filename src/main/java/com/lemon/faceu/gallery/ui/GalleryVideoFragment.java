/*
 * Full-screen fragment that plays one video from the "video_path" argument and overlays a header
 * and footer of controls. onCreateView reads the arguments, wires the views, builds the player and
 * the four show/hide animations, and starts with both bars GONE. Player events flow back through
 * playerListener, which updates the play icon, seek bar and time labels, hides the controls on
 * start and tells a host activity that implements Callback. Taps on the video toggle the bars, but
 * only while no bar animation is running. The lifecycle methods pause playback on onPause, resume
 * it on onResume if it was playing, and release the player when the view is destroyed.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lemon.faceu.gallery.GalleryResource;
import com.lemon.faceu.gallery.media.TimeFormat;
import com.lemon.faceu.gallery.media.VideoPlayer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * Stays registered as the Callback only if the host activity implements the interface; otherwise
 * hostCallback stays null and every call to it is skipped.
 */
public class GalleryVideoFragment extends FuFragment {
    String videoPath;
    boolean videoLoop;
    VideoPlayer player;
    boolean videoReady = false;
    private boolean controlsHidden = false;

    private ImageView goBackButton;
    private ImageView playButton;
    private TextView timeBegin;
    private TextView timeEnd;
    private GallerySeekbar progressBar;
    private RelativeLayout videoContainer;
    private Callback hostCallback;

    private View headerView, footerView;
    private Animation headerHideAnim, headerShowAnim, footerHideAnim, footerShowAnim;
    private boolean animInited = false;
    /**
     * Incremented on each animation start and decremented on each end, so it is above zero while
     * any header or footer animation runs.
     */
    private int animatingCount;

    private boolean isSeeking = false; // 是否在拖动进度条
    private boolean playingBeforePause = false; // 是否在暂停之前正在播放中，如果是，那么onResume之后要回复播放

    /**
     * Implemented by the host activity to hear when playback starts and when the player reports a
     * stop.
     */
    public interface Callback {
        void released();
        void onPlayStarted();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof Callback) {
            hostCallback = (Callback) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read before initPlayer runs, because the player is set up from videoPath
        // and videoLoop.
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(GalleryResource.Layout.frag_gallery_video, container, false);
        Logger.d("FragmentGalleryVideo", "onCreateView");

        Bundle paras = getArguments();
        if (paras != null) {
            videoPath = paras.getString("video_path");

            // Looping defaults to true when the argument is absent.
            videoLoop = paras.getBoolean("video_loop", true);
        }

        videoContainer = (RelativeLayout) layout.findViewById(GalleryResource.Id.gallery_video_conatiner);
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // Taps that arrive while a show or hide animation is still running are ignored, so
                // a second tap cannot start the opposite animation partway through.
                if (animatingCount > 0) {
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }

                toggleControls();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        timeBegin = (TextView) layout.findViewById(GalleryResource.Id.gallery_video_time_begin);
        timeEnd = (TextView) layout.findViewById(GalleryResource.Id.gallery_video_time_end);
        playButton = (ImageView) layout.findViewById(GalleryResource.Id.gallery_video_play_btn);
        progressBar = (GallerySeekbar) layout.findViewById(GalleryResource.Id.gallery_video_progress);
        goBackButton = (ImageView) layout.findViewById(GalleryResource.Id.gallery_video_goback);
        headerView = layout.findViewById(GalleryResource.Id.gallery_video_header);
        footerView = layout.findViewById(GalleryResource.Id.gallery_video_footer);

        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                finish();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                togglePlayback();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        progressBar.setProgress(0);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Only drags by the user seek the player; progress set from onProgress also fires
                // this callback and must not seek back into the player.
                if (!fromUser) return;
                player.seekTo(i);
                timeBegin.setText(TimeFormat.formatTime(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pause only a video that is playing, and remember it, so releasing the thumb
                // resumes only playback that this drag paused.
                if (player.isPlaying()) {
                    isSeeking = true;
                    player.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // isSeeking is true only when the drag paused a playing video, so releasing the
                // thumb over a paused video leaves it paused.
                if (isSeeking) {
                    isSeeking = false;
                    player.resume();
                }
            }
        });

        timeBegin.setText(TimeFormat.formatTime(0l));
        timeEnd.setText(TimeFormat.formatTime(0l));

        // The player needs videoContainer and playerListener, so it is set up only after the views
        // are found.
        initPlayer();
        initAnimations();

        // Both bars start GONE; the first hideControls, triggered by onStart, then only sets
        // controlsHidden because neither bar is visible to animate.
        headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);

        return layout;
    }

    @Override
    public void onDestroyView() {
        if (null != player) {
            player.release();
        }
        // Cleared so the lifecycle and playback methods that check for null skip the released
        // player; initPlayer would build a new one.
        player = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (player != null && player.isPlaying()) {
            player.pause();
            // Set only when the video was playing, so onResume does not start a video the user had
            // paused.
            playingBeforePause = true;
        }
        Logger.d("FragmentGalleryVideo", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (player != null && playingBeforePause) {
            player.resume();
        }
        // Reset on every resume, so each pause starts from a clean flag.
        playingBeforePause = false;
        Logger.d("FragmentGalleryVideo", "onResume");
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    private void initPlayer() {
        // With no path the player is never created and player stays null.
        if (StringUtils.isEmpty(videoPath)) {
            return;
        }

        if (null == player) {
            player = new VideoPlayer(getContext());
        }

        player.setup(videoContainer, videoPath, playerListener, videoLoop);
    }

    private void togglePlayback() {
        if (player != null) {
            boolean playing = player.togglePlay();
            // togglePlay returns the new state; a playing video shows the stop icon and a paused
            // one shows the play icon.
            playButton.setImageResource(playing ? GalleryResource.Drawable.ic_video_stop_small : GalleryResource.Drawable.ic_video_play_small);
        }
    }

    VideoPlayer.PlayerListener playerListener = new VideoPlayer.PlayerListener() {
        @Override
        public void onPrepared() {
            if (null != progressBar && null != player) {
                // Seeking is turned on only when the player reports a positive duration, which
                // excludes sources of unknown or zero length.
                progressBar.setSeekable(player.getDuration() > 0);
            }
        }

        @Override
        public void onStart() {
            playButton.setImageResource(GalleryResource.Drawable.ic_video_stop_small);
            // Controls slide away as soon as playback starts, leaving the video unobscured.
            hideControls();
            if (null != hostCallback) {
                hostCallback.onPlayStarted();
            }
        }

        @Override
        public void onPause() {
            playButton.setImageResource(GalleryResource.Drawable.ic_video_play_small);
        }

        @Override
        public void onStop() {
            playButton.setImageResource(GalleryResource.Drawable.ic_video_play_small);

            if (null != hostCallback) {
                hostCallback.released();
            }
        }

        @Override
        public void onCompletion() {
            playButton.setImageResource(GalleryResource.Drawable.ic_video_play_small);
            // The fragment closes itself when playback completes.
            finish();
        }

        @Override
        public void onProgress(int progress, int max) {

            progressBar.setProgress(progress);
            // The max is refreshed on every progress event, so the bar follows the player's
            // duration without a separate setup step.
            progressBar.setMax(max);
            timeBegin.setText(TimeFormat.formatTime(progress));
            timeEnd.setText(TimeFormat.formatTime(max));
        }
    };

    private void initAnimations() {
        if (!animInited) {
            // Guarded by animInited, so the animations and their listener are built only once per
            // fragment instance.
            animInited = true;
            footerShowAnim = AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.anim_video_footer_show);
            footerHideAnim = AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.anim_video_footer_hide);
            headerShowAnim = AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.anim_video_header_show);
            headerHideAnim = AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.anim_video_header_hide);

            // One listener is shared by all four animations, so animatingCount counts every
            // running bar animation together.
            Animation.AnimationListener listeners = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    ++animatingCount;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    --animatingCount;

                    if (0 == animatingCount) {

                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };

            // fillAfter keeps each bar at its end position, so after a hide animation the bars
            // stay off screen while their visibility is still VISIBLE.
            headerHideAnim.setFillAfter(true);
            headerShowAnim.setFillAfter(true);
            footerShowAnim.setFillAfter(true);
            footerHideAnim.setFillAfter(true);

            headerHideAnim.setAnimationListener(listeners);
            headerShowAnim.setAnimationListener(listeners);
            footerShowAnim.setAnimationListener(listeners);
            footerHideAnim.setAnimationListener(listeners);
        }
    }

    private void hideControls() {
        if (controlsHidden) {
            return;
        }

        controlsHidden = true;

        // Only a visible bar is animated; a bar that is still GONE from the initial setup is left
        // alone.
        if (headerView.getVisibility() == View.VISIBLE) {
            headerView.clearAnimation();
            headerView.startAnimation(headerHideAnim);
        }

        if (footerView.getVisibility() == View.VISIBLE) {
            footerView.clearAnimation();
            footerView.startAnimation(footerHideAnim);
        }
    }

    private void showControls() {
        if (!controlsHidden) {
            return;
        }

        // Bars are made VISIBLE first, since the initial state is GONE and an animation on a GONE
        // view would not show.
        if (headerView.getVisibility() != View.VISIBLE) {
            headerView.setVisibility(View.VISIBLE);
        }

        if (footerView.getVisibility() != View.VISIBLE) {
            footerView.setVisibility(View.VISIBLE);
        }

        controlsHidden = false;
        // Clearing any running animation first lets the show animation start from its own first
        // frame.
        headerView.clearAnimation();
        footerView.clearAnimation();

        footerView.startAnimation(footerShowAnim);
        headerView.startAnimation(headerShowAnim);
    }

    /**
     * Flips between the two states using controlsHidden rather than view visibility, because
     * hidden bars can still report VISIBLE after their fill-after hide animation.
     */
    private void toggleControls() {
        if (controlsHidden) {
            showControls();
        } else {
            hideControls();
        }
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        // The status bar is hidden while this fragment is shown and brought back when another
        // fragment takes its place.
        FuActivity.hideStatusBar((FuActivity) getActivity());
    }

    @Override
    protected void onFragmentInvisible(FuFragment preFragment) {
        super.onFragmentInvisible(preFragment);
        FuActivity.showStatusBar((FuActivity) getActivity());
    }
}

/*
 * Plays a video full screen in a TextureView scaled to cover the root view, fades in a cover panel
 * shortly before the video ends, and offers mute, skip and enter buttons, where skip and enter
 * both finish the activity. Setup runs as a chain: onStart waits for a layout pass to measure the
 * root, the layout listener builds and transforms the TextureView, and the surface callback starts
 * playback after 300 ms. The prepared callback then starts the player and schedules the cover.
 * onStop tears down the player and the view, so the chain reruns on the next start.
 */
package com.lemon.faceu.login;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.io.IOException;

/**
 * The tracing calls in the lifecycle and click methods report screen and click events to the
 * instrumentation agent.
 */
@NBSInstrumented
public class VoipPublicityActivity extends FuActivity implements TraceFieldInterface {

    FrameLayout videoContainer;
    RelativeLayout coverContainer;
    ImageView publicityVideoView;
    ImageView musicStateView;
    TextView enterFaceuButton;

    TextureView textureView;
    /**
     * Non-null only between startVideoPlayback and release; startVideoPlayback treats null as
     * permission to build a new player.
     */
    MediaPlayer mediaPlayer;
    Surface surface;
    View rootView;

    String videoUrl;
    Point rootSize = new Point();

    /**
     * Read once in initContent. Silent and vibrate modes start playback muted and keep the music
     * toggle from unmuting.
     */
    int ringerMode = AudioManager.RINGER_MODE_NORMAL;

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_voip_publicity;
    }

    protected boolean isTransparentBackground() {
        return false;
    }

    @Override
    protected void initContent(FrameLayout fragmentHolder, Bundle container) {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootView = fragmentHolder;
        videoContainer = (FrameLayout) fragmentHolder.findViewById(R.id.fl_publicity_video_ctn);
        coverContainer = (RelativeLayout) fragmentHolder.findViewById(R.id.rl_cover_container);
        enterFaceuButton = (TextView) fragmentHolder.findViewById(R.id.tv_enter_faceu);
        publicityVideoView = (ImageView) fragmentHolder.findViewById(R.id.iv_voip_publicity_video);
        musicStateView = (ImageView) fragmentHolder.findViewById(R.id.iv_music_state);

        musicStateView.setOnClickListener(musicClickListener);
        fragmentHolder.findViewById(R.id.iv_pass).setOnClickListener(skipClickListener);

        fragmentHolder.findViewById(R.id.tv_enter_faceu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                finish();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            ringerMode = am.getRingerMode();
        }
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        // Discards the player, any pending cover fade and the TextureView, so after the next
        // onStart the video plays from the beginning with the cover hidden.
        release();
        rootView.removeCallbacks(showCoverRunnable);
        coverContainer.setVisibility(View.GONE);
        if (textureView != null) {
            videoContainer.removeView(textureView);
            textureView = null;
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        setStatusBarHidden();
        // The root's size is only known after layout, so setup waits for a global layout pass, and
        // requestLayout makes sure one happens.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        rootView.requestLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeats the release from onStop; it does nothing when the player is already null.
        release();
    }

    View.OnClickListener skipClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            StatisticsManager.peekInstance().reportTo("voip_guidance_skip");
            VoipPublicityActivity.this.finish();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener musicClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // The tag records whether music is on. A missing tag, as before the player is
            // prepared, counts as off, so the first tap turns it on.
            boolean isMusicOn = Boolean.TRUE.equals(v.getTag());
            musicStateView.setTag(!isMusicOn);
            musicStateView.setImageResource(isMusicOn ? R.drawable.ic_music_off : R.drawable.ic_music_on);
            if (isMusicOn) {
                StatisticsManager.peekInstance().reportTo("voip_guidance_silent");
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                }
            } else if (mediaPlayer != null && (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE)) {
                mediaPlayer.setVolume(1.0f, 1.0f);
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Removed at once so the view is built only once per onStart, even though layout
            // passes repeat.
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);

            rootSize.x = rootView.getWidth();
            rootSize.y = rootView.getHeight();
            Logger.d("VoipPublicityActivity", "rootWidth: %d, rootHeight: %d", rootSize.x, rootSize.y);

            textureView = createTextureView();
            textureView.setSurfaceTextureListener(surfaceTextureListener);

            int topBarHeight = CommonUtils.dpToPx(137.0f);
            int inviteButtonHeight = CommonUtils.dpToPx(240.0f);
            // Example: a 1920 px root where the two heights convert to 411 and 720 px gives diff
            // 789 and a top margin of 263 px; a root shorter than both heights gives a negative
            // margin.
            int diff = rootSize.y - topBarHeight - inviteButtonHeight;
            RelativeLayout.LayoutParams publicityVideoLayoutParams = (RelativeLayout.LayoutParams) publicityVideoView.getLayoutParams();
            publicityVideoLayoutParams.topMargin = diff / 3;
            publicityVideoView.setLayoutParams(publicityVideoLayoutParams);

            // The video is taken as 750 by 1334. A 1080 by 2340 root gives a fit of about 1316 by
            // 2340, so the excess width is cropped evenly on both sides by the center scaling.
            PointF fitSize = computeFitSize(rootSize.x, rootSize.y, 750, 1334);
            Matrix matrix = new Matrix();
            // scale around the center of the root view.
            matrix.setScale(fitSize.x / rootSize.x, fitSize.y / rootSize.y, rootSize.x / 2, rootSize.y / 2);

            // shift up so the top of the video lines up with the root view
            matrix.postTranslate(0, -(fitSize.y - rootSize.y) / 2.0f);
            // A TextureView stretches its content to the view size, so scaling each axis by
            // fit/root restores the aspect ratio. Traced with root height 1920 and fit height
            // 2000: the center scale places the content at -40..1960, then the -40 translation
            // moves it to -80..1920, so the bottom edge meets the root bottom and the vertical
            // overflow is cut at the top.
            textureView.setTransform(matrix);
            // Normally a no-op because the new TextureView has no surface yet; the surface
            // callback starts playback instead.
            startVideoPlayback();
        }
    };

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(final MediaPlayer mp) {
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.start();
            rootView.post(new Runnable() {

                @Override
                public void run() {
                    musicStateView.setImageResource(R.drawable.ic_music_on);
                    musicStateView.setTag(true);
                }
            });
            // The cover fades in 300 ms before the reported end, e.g. at 14700 ms for a 15000 ms
            // video; onStop cancels it.
            rootView.postDelayed(showCoverRunnable, mp.getDuration() - 300);
        }
    };

    Runnable showCoverRunnable = new Runnable() {

        @Override
        public void run() {
            Animation animation = AnimationUtils.loadAnimation(VoipPublicityActivity.this, R.anim.fadein);
            coverContainer.setAnimation(animation);
            coverContainer.setVisibility(View.VISIBLE);
        }
    };

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Leaves mediaPlayer null, so music taps after the video ends change only the icon.
            release();
        }
    };

    TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            VoipPublicityActivity.this.surface = new Surface(surface);

            // Playback starts 300 ms after the surface appears, through the root view's message
            // queue.
            rootView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    startVideoPlayback();
                }
            }, 300);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Clearing the field keeps startVideoPlayback from using a dead surface. Returning
            // false tells the TextureView not to release the SurfaceTexture itself.
            VoipPublicityActivity.this.surface = null;
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    TextureView createTextureView() {
        TextureView textureView = new TextureView(this);
        videoContainer.addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return textureView;
    }

    /**
     * Returns the size that covers the container at the video's aspect ratio. The cross-multiplied
     * test picks the axis that matches the container, and the other axis overflows. For a 1080 by
     * 1920 container and a 750 by 1334 video, 1440000 is not greater than 1440720, so the else
     * branch gives 1080 by about 1921.
     */
    public static PointF computeFitSize(int containerWidth, int containerHeight, int originVideoWidth, int originVideoHeight) {
        PointF fitSize = new PointF();
        if (containerHeight * originVideoWidth > containerWidth * originVideoHeight) {
            fitSize.y = containerHeight;
            fitSize.x = originVideoWidth * 1.0f * containerHeight / originVideoHeight;
        } else {
            fitSize.x = containerWidth;
            fitSize.y = originVideoHeight * 1.0f * containerWidth / originVideoWidth;
        }

        return fitSize;
    }

    void startVideoPlayback() {
        // Runs only with a non-empty URL, a live surface and no existing player, so repeated calls
        // from the layout and surface callbacks create at most one player.
        if (!StringUtils.isEmpty(videoUrl) && surface != null && mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                mediaPlayer.setVolume(0, 0);
            } else {
                mediaPlayer.setVolume(1.0f, 1.0f);
            }

            try {
                mediaPlayer.setDataSource(this, Uri.parse(videoUrl));
                mediaPlayer.setSurface(surface);
                mediaPlayer.setOnPreparedListener(preparedListener);

                // Preparation is asynchronous, and playback starts in preparedListener. If
                // setDataSource fails, the failure is logged and the unprepared player stays in
                // the field until release.
                mediaPlayer.prepareAsync();
            } catch (IOException ex) {
                Logger.e("VoipPublicityActivity", "load video failed, errMsg: " + ex.getMessage());
            }
        }
    }

    void release() {
        if (mediaPlayer != null) {
            // Resets, then releases, then nulls the field so a later startVideoPlayback can build
            // a new player.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(getClass().getName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(getClass().getName());
        super.onPostResume();
    }
}

package com.lemon.faceu.albumimport;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.openglfilter.recording.TextureRenderer;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.IOException;

/**
 * The player of the album video decorate screen. It plays "file_path" (sized by "video_width" and
 * "video_height") through the chosen filter group: the frames go from the MediaPlayer to a
 * TextureRenderer that draws them through the group onto a TextureView. Playback loops over the
 * clip being chosen and tells the host (a PlayerListener) when it plays (3) or pauses (1), and when
 * it starts the clip over. The video's own sound is off while muted or while music is chosen.
 */
public class VideoPreviewFragment extends Fragment implements TextureView.SurfaceTextureListener {
    private static final String TAG = "VideoPreviewFragment";

    public interface PlayerListener {
        void onPlayerStateChanged(int state, int isVisible);

        void resumeSeekFragment();
    }

    private PlayerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextureView textureView;
    private TextureRenderer renderer;
    private MediaPlayer player;
    private String filePath;
    private boolean prepared;
    /**
     * True from the start, so the video plays as soon as it is prepared.
     */
    private boolean playing = true;
    /**
     * Set while the video is generated. It holds playback even while playing is true.
     */
    private boolean previewPaused;
    private boolean musicMode;
    private boolean muted;
    // the clip played over and over, in ms; -1 ends it with the video
    private int clipStartMs = 0;
    private int clipEndMs = -1;
    private GpuFilter filter;
    private int filterIndex;
    private String stickerName;
    private long effectId;
    private int effectIndex;

    private final Runnable clipLooper = new Runnable() {
        @Override
        public void run() {
            // Polled every 50 ms between resume and pause. The player loops the whole file, so the
            // clip's end is kept here by seeking back. An end of -1 leaves the file's own looping.
            if (player != null && prepared && clipEndMs > 0 && player.getCurrentPosition() >= clipEndMs) {
                restartClip();
            }
            handler.postDelayed(this, 50);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a parent fragment is taken as the listener. Attached elsewhere, states and restarts
        // are not reported.
        if (getParentFragment() instanceof PlayerListener) {
            listener = (PlayerListener) getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments must be set; file_path, video_width and video_height are read from them.
        filePath = args.getString("file_path");
        FrameLayout root = new FrameLayout(getContext());
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        // a size the video's file could not tell fills the screen
        int width = args.getInt("video_width");
        int height = args.getInt("video_height");
        root.addView(textureView, new FrameLayout.LayoutParams(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The clip check runs only between onResume and onPause.
        handler.post(clipLooper);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(clipLooper);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        releasePlayer();
        super.onDestroyView();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        renderer = new TextureRenderer(surface, width, height, 33);
        // A filter set before the surface existed is applied once the renderer is made.
        if (filter != null) {
            renderer.setFilter(filter);
        }
        renderer.setFrameListener(new TextureRenderer.FrameListener() {
            @Override
            public void onBeforeDraw() {
            }

            @Override
            public void onTextureReady(final SurfaceTexture texture) {
                // openPlayer runs on the main looper, whatever thread reports the texture.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        openPlayer(texture);
                    }
                });
            }
        });
        renderer.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releasePlayer();
        // True lets the texture be released; the player and renderer are already stopped by then.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void openPlayer(SurfaceTexture texture) {
        // The surface can be gone before this post runs. A released renderer means no player is
        // opened.
        if (renderer == null || filePath == null) {
            return;
        }
        player = new MediaPlayer();
        player.setSurface(new Surface(texture));
        // The player loops the whole file; clipLooper cuts it at the clip's end.
        player.setLooping(true);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                applyVolume();
                // Playback starts at the clip's start. It plays only if neither pause nor
                // pausePreview holds it, and state 3 is sent only then.
                mp.seekTo(clipStartMs);
                if (playing && !previewPaused) {
                    mp.start();
                    notifyState(3);
                }
            }
        });
        try {
            player.setDataSource(filePath);
            player.prepareAsync();
        } catch (IOException e) {
            // A failed open only logs. prepared stays false, so play, pause and the clip check do
            // nothing.
            Logger.e(TAG, "open %s failed, %s", filePath, e.getMessage());
        }
    }

    private void releasePlayer() {
        // Cleared first, so the clip check and the controls stop touching the player before it is
        // released.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        if (renderer != null) {
            renderer.stop();
            renderer = null;
        }
    }

    private void notifyState(int state) {
        if (listener != null) {
            // The second value is 1 while the fragment is visible, else 0.
            listener.onPlayerStateChanged(state, isVisible() ? 1 : 0);
        }
    }

    private void restartClip() {
        player.seekTo(clipStartMs);
        if (listener != null) {
            listener.resumeSeekFragment();
        }
    }

    private void applyVolume() {
        if (player != null) {
            // Either muting or chosen music silences the video; with both off the volume is full.
            float volume = muted || musicMode ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    public void play() {
        playing = true;
        // playing is kept even when nothing starts, so playback begins once the player is prepared
        // or the preview resumes.
        if (player != null && prepared && !previewPaused) {
            player.start();
            notifyState(3);
        }
    }

    public void pause() {
        playing = false;
        if (player != null && prepared) {
            player.pause();
            notifyState(1);
        }
    }

    /** Paused while the video is generated; resumePreview plays on if it was playing. */
    public void pausePreview() {
        previewPaused = true;
        if (player != null && prepared) {
            player.pause();
        }
    }

    public void resumePreview() {
        previewPaused = false;
        // Playback goes on only if it had not been paused before.
        if (playing) {
            play();
        }
    }

    /** The seek panel came up: the clip starts over, paused, so that it is chosen from its start. */
    public void onSeekShown() {
        if (player != null && prepared) {
            player.seekTo(clipStartMs);
        }
        // Clears playing, so a later resumePreview does not start playback.
        pause();
    }

    /** Plays the clip being chosen: startSec for durationSec. */
    public void previewCrop(float startSec, float durationSec, boolean isDragFinish) {
        // Seconds to ms: a start of 2.5 s for 5 s gives 2500 to 7500 ms. The player seeks only
        // when the drag is finished.
        clipStartMs = (int) (startSec * 1000);
        clipEndMs = (int) ((startSec + durationSec) * 1000);
        if (player != null && prepared && isDragFinish) {
            restartClip();
        }
    }

    /**
     * Confirmed, the clip being chosen stays; cancelled, the clip goes back to the one kept before,
     * from startUs (microseconds) for durationMs.
     */
    public void applyCrop(boolean confirm, int startUs, int durationMs) {
        if (!confirm) {
            // startUs is in microseconds and durationMs in ms: 3,000,000 us for 4000 ms gives 3000
            // to 7000 ms. When confirmed, the range from previewCrop stays.
            clipStartMs = startUs / 1000;
            clipEndMs = clipStartMs + durationMs;
        }
        if (player != null && prepared) {
            restartClip();
        }
        // Either way, playback goes on from the clip's start.
        play();
    }

    /** Music chosen turns the video's own sound off while it plays. */
    public void onPlayerSwitch(boolean musicOn) {
        musicMode = musicOn;
        applyVolume();
    }

    public void setMute(boolean mute) {
        muted = mute;
        applyVolume();
    }

    public void setFilter(GpuFilter filter) {
        // Only stored. The frames change when the renderer is made or when applyEffect is called.
        this.filter = filter;
    }

    public void setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public void setEffectId(long effectId) {
        this.effectId = effectId;
    }

    public void setEffectIndex(int effectIndex) {
        this.effectIndex = effectIndex;
    }

    /** Draws the frames through the filter group set last. */
    public void applyEffect() {
        // Index, sticker and effect id are only logged; only the filter reaches the renderer.
        Logger.i(TAG, "apply effect %d (type %d), filter %d, sticker %s", effectId, effectIndex, filterIndex, stickerName);
        if (renderer != null && filter != null) {
            renderer.setFilter(filter);
        }
    }
}

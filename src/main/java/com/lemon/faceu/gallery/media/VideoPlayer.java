/*
 * Shows one video at a time in a SurfaceView and reports its state and progress to a listener.
 * setup() first releases any earlier player, then builds a new MediaPlayer, puts a full-size
 * surface under the container's other children and prepares the file in the background. When
 * preparation ends, the player starts by itself. From then on a task on the main thread polls the
 * position every 200 ms while the video plays. The prepared flag, set by the prepare callback and
 * cleared by release(), decides whether start, pause, seek, duration and the state queries do
 * anything.
 */
package com.lemon.faceu.gallery.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.lemon.faceu.sdk.utils.Logger;

/**
 * Plays one video file in a surface added to the given container, and reports its state and
 * progress (in milliseconds) to a listener.
 */
public class VideoPlayer {
    private static final String TAG = "VideoPlayer";

    public interface PlayerListener {
        void onPrepared();

        void onStart();

        void onPause();

        void onStop();

        void onCompletion();

        void onProgress(int progress, int max);
    }

    private final Context context;
    /**
     * Bound to the main looper, so progressTask, and with it every onProgress call, runs on the
     * main thread whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private SurfaceView surfaceView;
    private PlayerListener listener;
    /**
     * MediaPlayer may not be started, paused, sought or asked for its position or duration before
     * it is prepared, so each control checks this flag first.
     */
    private boolean prepared;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Each run sends one report and queues the next only while the video plays, so after a
            // pause or the end it stops by itself after one last report; a 10 s video sends about
            // 50 reports.
            if (player != null && prepared) {
                if (listener != null) {
                    listener.onProgress(player.getCurrentPosition(), player.getDuration());
                }
                if (player.isPlaying()) {
                    handler.postDelayed(this, 200);
                }
            }
        }
    };

    public VideoPlayer(Context context) {
        this.context = context;
    }

    public void setup(ViewGroup container, String path, PlayerListener listener, boolean loop) {
        // Releasing first drops an earlier player and its surface, and the old listener hears
        // onStop before it is replaced on the next line.
        release();
        this.listener = listener;
        player = new MediaPlayer();
        player.setLooping(loop);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (VideoPlayer.this.listener != null) {
                    VideoPlayer.this.listener.onPrepared();
                }
                // Playback starts as soon as preparation ends, so callers never call start
                // themselves; resume() and togglePlay() restart it after a pause.
                start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops the polling at the end, so the last onProgress seen may be a little short
                // of the duration.
                handler.removeCallbacks(progressTask);
                if (VideoPlayer.this.listener != null) {
                    VideoPlayer.this.listener.onCompletion();
                }
            }
        });
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The picture is attached only while the surface exists and is detached in
                // surfaceDestroyed, so the player never draws into a surface that is gone.
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
        // Index 0 puts the video behind any views the container already holds.
        container.addView(surfaceView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            // A bad path or a failed prepare is only logged: prepared stays false, onPrepared
            // never comes and every control does nothing until the next setup or release.
            Logger.e(TAG, "setup failed: " + e.getMessage());
        }
    }

    private void start() {
        if (player != null && prepared && !player.isPlaying()) {
            player.start();
            if (listener != null) {
                listener.onStart();
            }
            // post rather than postDelayed gives the listener a first report at once.
            handler.post(progressTask);
        }
    }

    public void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressTask);
            if (listener != null) {
                listener.onPause();
            }
        }
    }

    public void resume() {
        start();
    }

    /**
     * Returns whether the video plays afterwards.
     */
    public boolean togglePlay() {
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
        // Reads the state again instead of negating the old one: before preparation start() does
        // nothing, so this returns false.
        return isPlaying();
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    /**
     * Whether a prepared video is on screen, playing or paused.
     */
    public boolean isShowing() {
        return player != null && prepared;
    }

    public void seekTo(int millis) {
        if (player != null && prepared) {
            player.seekTo(millis);
        }
    }

    public int getDuration() {
        // Gives 0 while no prepared video exists, so callers can use it as a slider maximum
        // without a check.
        return player != null && prepared ? player.getDuration() : 0;
    }

    public void release() {
        // Done even with no player, so no queued report can reach the listener after release.
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
            if (listener != null) {
                // onStop is sent only when a player existed, so a repeated release() sends it
                // once.
                listener.onStop();
            }
        }
        // The surface is taken from whatever parent holds it, which need not be the container
        // given to setup().
        if (surfaceView != null && surfaceView.getParent() instanceof ViewGroup) {
            ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
        }
        surfaceView = null;
    }
}

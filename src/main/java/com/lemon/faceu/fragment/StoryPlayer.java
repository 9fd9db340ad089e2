/*
 * Plays a local video file into a TextureView added to a given RelativeLayout, fitted to the
 * screen's aspect ratio and optionally looping or muted. Starting playback adds the view, reads
 * the video size to set a scaling matrix and waits for the surface. Once the surface is available,
 * initPlayer is posted to the main thread, where it creates a SilentMediaPlayer on the stream's
 * file descriptor and prepares it asynchronously. preparedListener starts the player, and
 * completionListener calls stop, which detaches the view, releases the player and closes the
 * stream. PlayerListener callbacks report readiness, start, stop, interruption and release.
 */
package com.lemon.faceu.fragment;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.f.SilentMediaPlayer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.FileInputStream;
import java.io.InputStream;

public class StoryPlayer {
    boolean looping = false;
    /**
     * These default to the screen size. The second constructor overrides them, and the fit matrix
     * treats them as the view's size.
     */
    int screenWidth = CommonUtils.getScreenWidth();
    int screenHeight = CommonUtils.getScreenHeight();

    FileInputStream videoStream;
    RelativeLayout container;
    TextureView textureView;
    PlayerListener playbackListener;
    /**
     * Null until initPlayer runs and again after release. pause, resume, mute and unmute check for
     * null, so they do nothing in between.
     */
    SilentMediaPlayer mediaPlayer;
    Surface surface;
    /**
     * Remembered so that a player created later by initPlayer starts at the right volume.
     */
    boolean muted = false;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public StoryPlayer(RelativeLayout container) {
        this.container = container;
        // One TextureView is created per StoryPlayer. stop only detaches it, so the same view is
        // added again on the next playback.
        textureView = new TextureView(this.container.getContext());
    }

    public StoryPlayer(RelativeLayout container, int width, int height) {
        this.container = container;
        textureView = new TextureView(this.container.getContext());
        screenWidth = width;
        screenHeight = height;
    }

    public void playStream(InputStream inputStream, PlayerListener listener, boolean looping) {
        if (inputStream != null) {
            // Only a FileInputStream is accepted, because both the metadata reader and the player
            // need its file descriptor from getFD. A null stream does nothing.
            if (!(inputStream instanceof FileInputStream)) {
                throw new RuntimeException("only support FileInputStream");
            }

            startPlayback((FileInputStream) inputStream, listener, looping);
        }
    }

    public void playPath(String fileVideoPath, PlayerListener listener, boolean looping) {
        // An empty path does nothing.
        if (!StringUtils.isEmpty(fileVideoPath)) {
            try {
                videoStream = new FileInputStream(fileVideoPath);
            } catch (Exception e) {
                Logger.e("Movie.VideoWatcherWrap", "can't get fd from videoPath: " + fileVideoPath);
            }
            startPlayback(videoStream, listener, looping);
        }
    }

    public interface PlayerListener {
        void onReady();

        void onStart();

        void onStop();

        void onInterrupted();

        void released();
    }

    void startPlayback(FileInputStream in, PlayerListener listener, boolean looping) {
        if (in != null) {
            videoStream = in;
            playbackListener = listener;
            this.looping = looping;

            // The view must have no parent at this point, so stop has to run before another
            // playback starts, or addView throws IllegalStateException.
            container.addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

            try {
                metadataRetriever.setDataSource(videoStream.getFD());
            } catch (Exception e) {
                Logger.e("Movie.VideoWatcherWrap", "setDataSource failed, " + videoStream, e);
                return;
            }

            int videoWidth = StringUtils.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = StringUtils.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            // The video is fitted inside the screen box; see computeFitSize.
            PointF fitSize = computeFitSize(screenWidth, screenHeight, videoWidth, videoHeight);
            Matrix matrix = new Matrix();
            // The TextureView stretches the video to fill its whole area, so scaling each axis by
            // fit size over screen size about the centre restores the aspect ratio. For example,
            // on a 1080 by 1920 screen a 1280 by 720 video fits to 1080 by 607.5, giving scales of
            // 1 and about 0.316.
            matrix.setScale(fitSize.x / screenWidth, fitSize.y / screenHeight, screenWidth / 2, screenHeight / 2);
            textureView.setTransform(matrix);
            // Setting the listener last means initPlayer runs only once the surface is available.
            textureView.setSurfaceTextureListener(surfaceListener);
        }
    }

    /**
     * Returns the largest size with the origin's aspect ratio that fits inside the fill box. If
     * the box is relatively taller, the width is filled. For example, with a 1080 by 1920 box and
     * a 1280 by 720 origin, 1920*1280 > 1080*720, so x = 1080 and y = 720*1080/1280 = 607.5.
     */
    static PointF computeFitSize(int fillWidth, int fillHeight, int originWidth, int originHeight) {
        PointF pointF = new PointF();
        if (fillHeight * originWidth > fillWidth * originHeight) {
            pointF.x = fillWidth;
            pointF.y = (1.0f * originHeight * fillWidth) / originWidth;
        } else {
            pointF.y = fillHeight;
            pointF.x = (1.0f * originWidth * fillHeight) / originHeight;
            return pointF;
        }
        return pointF;
    }

    /**
     * Detaches the view first, then releases the player and closes the stream.
     */
    public void stop() {
        removeTextureView();
        release();
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    void initPlayer() {
        // The null check on mediaPlayer means a surface that becomes available again does not
        // create a second player. The check on videoStream means nothing is created after release
        // has closed the stream.
        if (videoStream != null && mediaPlayer == null) {
            mediaPlayer = new SilentMediaPlayer(new SilentMediaPlayer.PlayerListener() {
                @Override
                public void onPlayStarted() {
                    if (playbackListener != null) {
                        playbackListener.onReady();
                    }
                }

                @Override
                public void onPlayStopped() {
                    if (playbackListener != null) {
                        playbackListener.released();
                    }
                }

                @Override
                public void onPauseRequested(boolean interrupted) {
                    // Only an interrupting pause request pauses the player and notifies the
                    // listener; any other request is ignored.
                    if (interrupted) {
                        pause();
                        if (playbackListener != null) {
                            playbackListener.onInterrupted();
                        }
                    }
                }
            });

            try {
                mediaPlayer.setDataSource(videoStream.getFD());
                mediaPlayer.setSurface(surface);
                // Preparing is asynchronous, so playback begins in preparedListener and not here.
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.prepareAsync();

                if (muted) {
                    mediaPlayer.setVolume(0, 0);
                } else {
                    mediaPlayer.setVolume(1, 1);
                }
                Logger.d("Movie.VideoWatcherWrap", "init MediaPlayer");
            } catch (Exception e) {
                Logger.e("Movie.VideoWatcherWrap", "MediaPlayer init failed, " + e.getMessage());
            }
        }
    }

    void release() {
        Logger.d("Movie.VideoWatcherWrap", "release");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            Logger.d("Movie.VideoWatcherWrap", "release MediaPlayer");
        }

        // The stream is closed and cleared, so a later initPlayer does nothing until a new
        // playback supplies another stream.
        StringUtils.closeQuietly(videoStream);
        videoStream = null;
    }

    void removeTextureView() {
        Logger.d("Movie.VideoWatcherWrap", "removeTextureView");
        if (textureView != null) {
            // The listener is removed first, so a surface event that fires during removal does not
            // start a new player.
            textureView.setSurfaceTextureListener(null);
            container.removeView(textureView);
        }
    }

    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // The Surface wraps the new texture and is passed to the player in initPlayer.
            // Creating the player is posted to the main thread.
            StoryPlayer.this.surface = new Surface(surface);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initPlayer();
                }
            });
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            StoryPlayer.this.surface = null;
            // Returning false means the TextureView does not release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A looping player never completes, so the completion listener is set only for
            // playback that does not loop.
            if (looping) {
                mediaPlayer.setLooping(true);
            } else {
                mediaPlayer.setOnCompletionListener(completionListener);
            }

            mediaPlayer.start();

            if (playbackListener != null) {
                playbackListener.onStart();
            }
        }
    };

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // stop runs before onStop, so the player has already been released when the listener
            // is told.
            stop();
            if (playbackListener != null) {
                playbackListener.onStop();
            }
        }
    };

    public void mute() {
        muted = true;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0, 0);
        }
    }

    public void unmute() {
        muted = false;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1, 1);
        }
    }

    public boolean isAvailable() {
        return textureView.isAvailable();
    }

    public boolean isRemovedFromContainer() {
        // True before the first playback and after stop, because the view then has no parent.
        return textureView.getParent() == null;
    }

    public boolean isShowing() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}

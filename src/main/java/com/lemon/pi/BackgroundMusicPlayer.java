/*
 * Plays one music track at a time through a single MediaPlayer, keyed by currentPath. Preloading a
 * new path releases the old player and builds a prepared one. paused and needsPrepare record state
 * the player itself does not report, so play can choose between seek, prepare and start. Paths
 * starting with "/" are read as files, others as assets through AudioContext. The looping setting
 * is stored and reapplied on each play.
 */
package com.lemon.pi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;

class BackgroundMusicPlayer {
    private MediaPlayer mediaPlayer;
    private String currentPath;
    private boolean paused = false;
    private boolean needsPrepare = false;
    private boolean looping = false;

    /**
     * Returns a prepared player, or null on any error. With neither a file path nor a context, no
     * data source is set, so prepare() throws and the result is null.
     */
    private MediaPlayer createPlayer(String filename) {
        MediaPlayer player = new MediaPlayer();
        try {
            if (filename.startsWith("/")) {
                FileInputStream fis = new FileInputStream(filename);
                player.setDataSource(fis.getFD());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                fis.close();
            } else if (AudioContext.mContext != null) {
                AssetFileDescriptor afd = AudioContext.mContext.getAssets().openFd(filename);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                Log.e(AudioEngine.TAG, "AudioEngine did not set context!");
            }

            player.prepare();
            needsPrepare = false;
        } catch (Exception e) {
            player = null;
            Log.e(AudioEngine.TAG, "error: " + e.getMessage(), e);
        }
        return player;
    }

    public boolean preloadBackgroundMusic(String path) {
        if (currentPath == null || !currentPath.equals(path)) {
            if (mediaPlayer != null) {
                // Only one player exists at a time; the old one is released before it is replaced.
                mediaPlayer.release();
            }
            mediaPlayer = createPlayer(path);
            currentPath = path;
        }
        return mediaPlayer != null;
    }

    public void setLooping(boolean loop) {
        looping = loop;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void playBackgroundMusic(String path) {
        boolean load = preloadBackgroundMusic(path);
        try {
            if (load) {
                if (paused) {
                    // restart from the beginning after a pause
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } else {
                    // else rewind and play
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.seekTo(0);
                    } else {
                        // After stop() the player must be prepared again before start().
                        if (needsPrepare) {
                            mediaPlayer.prepare();
                        }

                        mediaPlayer.start();
                    }

                }
                // Reapplied because preload may have built a new player that lacks the setting.
                mediaPlayer.setLooping(looping);
                paused = false;
                needsPrepare = false;
            }
        } catch (Exception e) {
            Log.e(AudioEngine.TAG, "playBackgroundMusic: " + "error state");
        }
    }

    public void pauseBackgroundMusic() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                // Set only when the player was playing, so resume never starts a stopped or idle
                // player.
                paused = true;
            }
        } catch (IllegalStateException e) {
            Log.e(AudioEngine.TAG, "pauseBackgroundMusic, IllegalStateException was triggered!");
        }
    }

    public void resumeBackgroundMusic() {
        try {
            if (mediaPlayer != null && paused) {
                mediaPlayer.start();
                paused = false;
            }
        } catch (IllegalStateException e) {
            Log.e(AudioEngine.TAG, "resumeBackgroundMusic, IllegalStateException was triggered!");
        }
    }

    public void rewindBackgroundMusic() {
        if (mediaPlayer != null) {
            // Replays the current path, which seeks to 0 whether the track is playing or paused.
            playBackgroundMusic(currentPath);
        }
    }

    public void stopBackgroundMusic() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            needsPrepare = true;
            paused = false;
        }
    }

    /**
     * Resets every field, including looping, so the next preload builds a new player.
     */
    public void releaseBackgroundMusic() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            paused = false;
            needsPrepare = false;
            looping = false;
            currentPath = null;
        }
    }

}

/*
 * Plays one sound from a Uri through a MediaPlayer that is built and prepared on the first start,
 * not in the constructor. A failed preparation is remembered, so every later start does nothing.
 * The public methods are synchronized on the instance, and prepare runs only from start under that
 * lock. The paused flag records that pause itself halted playback, so resume restarts only that
 * case. stop and reset rewind to the beginning, and release frees the player so that a later start
 * prepares a new one.
 */
package com.lemon.faceu.openglfilter.util;

import android.media.MediaPlayer;
import android.net.Uri;

import com.lemon.faceu.sdk.utils.Logger;

import java.io.IOException;

/**
 * Plays the sound of a sticker from a file: started while the sticker shows, stopped (back to
 * its start) when it goes.
 */
public class UriPlayer {
    private static final String TAG = "UriPlayer";

    final Uri uri;
    final boolean looping;
    MediaPlayer player;
    /**
     * True only after pause actually halted a playing sound; start, stop and resume clear it, so
     * resume after stop stays silent.
     */
    boolean paused;
    /**
     * Never cleared, not even by release, so one failed preparation keeps start silent for this
     * object's whole life.
     */
    boolean failed;

    public UriPlayer(Uri uri, boolean looping) {
        this.uri = uri;
        this.looping = looping;
    }

    /**
     * Prepared on first use; a file that cannot be played is tried once.
     */
    boolean prepare() {
        if (player != null) {
            return true;
        }
        if (failed) {
            return false;
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            // setDataSource gets the Uri's path when it has one, else the whole Uri string.
            mp.setDataSource(uri.getPath() != null ? uri.getPath() : uri.toString());
            mp.setLooping(looping);
            mp.prepare();
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "prepare " + uri + " failed: " + e.getMessage());
            // Frees the half-built player before giving up; the player field stays null, so no
            // other method touches it.
            mp.release();
            failed = true;
            return false;
        }
        player = mp;
        return true;
    }

    public synchronized void start() {
        paused = false;
        if (prepare() && !player.isPlaying()) {
            player.start();
        }
    }

    public synchronized void stop() {
        paused = false;
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
            // Rewinding even when already paused means the next start plays from the beginning.
            player.seekTo(0);
        }
    }

    public synchronized void reset() {
        if (player != null) {
            // Only rewinds: a sound that is playing keeps playing from position 0.
            player.seekTo(0);
        }
    }

    public synchronized void release() {
        if (player != null) {
            player.release();
            // Cleared so that the next start builds and prepares a fresh player.
            player = null;
        }
    }

    public synchronized void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    public synchronized void resume() {
        // Without the flag set by pause, nothing restarts: a stopped or never-started sound stays
        // silent.
        if (paused && player != null) {
            player.start();
        }
        paused = false;
    }
}

package com.lemon.faceu.sdk.f;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * A MediaPlayer that takes the audio focus when it starts and tells its listener: when playing
 * starts, when it stops (stop, reset or release after a start), and when the focus is lost while
 * playing (onPauseRequested(true)) or comes back (false).
 */
public class SilentMediaPlayer extends MediaPlayer {

    public interface PlayerListener {
        void onPauseRequested(boolean canceled);

        void onPlayStarted();

        void onPlayStopped();
    }

    final PlayerListener listener;
    boolean started;

    final AudioFocusManager.FocusListener focusListener = new AudioFocusManager.FocusListener() {
        @Override
        public void onFocusChange(int fState) {
            if (null != listener) {
                // Any state other than a full gain, a transient loss too, asks to pause; a gain
                // asks to resume.
                listener.onPauseRequested(fState != AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    };

    public SilentMediaPlayer(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        // Only the first start after a stop takes focus and reports; a start after pause finds
        // started set and does neither.
        if (!started) {
            started = true;
            AudioFocusManager.getInstance().addListener(focusListener);
            AudioFocusManager.getInstance().requestFocus();
            if (null != listener) {
                listener.onPlayStarted();
            }
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        // Runs only when super.stop returns; if it throws, started stays set.
        onStopped();
    }

    @Override
    public void reset() {
        super.reset();
        onStopped();
    }

    @Override
    public void release() {
        super.release();
        onStopped();
    }

    void onStopped() {
        // The flag makes only the first of stop, reset or release report and drop the focus
        // listener.
        if (started) {
            started = false;
            AudioFocusManager.getInstance().removeListener(focusListener);
            if (null != listener) {
                listener.onPlayStopped();
            }
        }
    }
}

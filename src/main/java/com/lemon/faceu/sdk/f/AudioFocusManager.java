/*
 * Requests music-stream audio focus through the platform AudioManager and passes every focus
 * change on to registered listeners. The single instance is created on the first getInstance and
 * fetches AudioManager from AppContext, so AppContext.initialize must run first. requestFocus, the
 * platform callback and isFocused share focusState. Each request or change is pushed to a snapshot
 * of the listener set.
 */
package com.lemon.faceu.sdk.f;

import android.content.Context;
import android.media.AudioManager;

import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashSet;
import java.util.Set;

public class AudioFocusManager {

    public static AudioFocusManager getInstance() {
        return AudioFocusManager.InstanceHolder.INSTANCE;
    }

    Set<AudioFocusManager.FocusListener> listeners = new HashSet<>();

    /**
     * Starts at a value other than AUDIOFOCUS_GAIN, so the first requestFocus always asks the
     * platform.
     */
    int focusState = -2;

    public void addListener(AudioFocusManager.FocusListener l) {
        synchronized (this) {
            listeners.add(l);
        }
    }

    public void removeListener(AudioFocusManager.FocusListener l) {
        synchronized (this) {
            listeners.remove(l);
        }
    }

    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Logger.d("AudioFocusRequest", "audio focus loss");
                // After a permanent loss, focus is released and focusState holds AUDIOFOCUS_LOSS,
                // so the next requestFocus asks again.
                audioManager.abandonAudioFocus(this);
            }

            focusState = focusChange;
            notifyListeners();
        }
    };


    public synchronized void requestFocus() {
        if (focusState != AudioManager.AUDIOFOCUS_GAIN) {
            // Stores the request result. AUDIOFOCUS_REQUEST_GRANTED shares the value 1 with
            // AUDIOFOCUS_GAIN, so a granted request reads as focused.
            focusState = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // Listeners hear the current state even when focus was already held and no request was
        // made.
        notifyListeners();
    }

    public boolean isFocused() {
        return focusState == AudioManager.AUDIOFOCUS_GAIN;
    }

    void notifyListeners() {
        final Set<FocusListener> dup;
        synchronized (this) {
            // Snapshot under the lock, so listeners run without the lock and may add or remove
            // themselves.
            dup = new HashSet<>(listeners);
        }

        for (FocusListener l: dup) {
            Logger.d("AudioFocusRequest", "["+ l + "] fire focus change state: " + focusState);
            l.onFocusChange(focusState);
        }
    }

    static class InstanceHolder {
        private static final AudioFocusManager INSTANCE = new AudioFocusManager();
    }

    AudioManager audioManager = (AudioManager) com.lemon.faceu.sdk.f.AppContext.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);

    public interface FocusListener {
        void onFocusChange(int fState);
    }

}

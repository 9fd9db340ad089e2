/*
 * The decorate screen builds it with a fragment manager and container id; the panel fragment is
 * made on first show and afterwards only shown or hidden. Opening the panel pauses the music and
 * closing it plays it from the start. A pick in the panel comes back through onPicked, because
 * this object is the panel's DecorateCallback; it drops the old player, closes the panel and
 * passes the pick to the outer callback. The lifecycle methods pause, resume and release the
 * player, and saveState/restoreState carry the pick across recreation.
 */
package com.lemon.faceu.decorate;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lemon.faceu.filter.FilterManager;
import com.lemon.faceu.music.ChooseAudioFragment;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

/**
 * The music tool of the video decorate screens: shows the music panel (ChooseAudioFragment) in
 * its container, keeps the picked music and plays it in a loop while the video plays.
 */
public class DecorateTool implements DecorateCallback {
    static final String TAG = "DecorateTool";

    public interface MusicSwitchListener {
        void onMusicSwitched(boolean musicEnabled);
    }

    final FragmentManager fragmentManager;
    final int containerId;
    final MusicSwitchListener switchListener;
    final DecorateCallback callback;
    ChooseAudioFragment panel;
    boolean panelShown;
    int musicId;
    String musicPath;
    String musicName;
    MediaPlayer player;

    public DecorateTool(FragmentManager fragmentManager, int containerId, MusicSwitchListener switchListener,
                        DecorateCallback callback) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.switchListener = switchListener;
        this.callback = callback;
    }

    public void toggleMusicPanel() {
        showPanel(!panelShown);
    }

    /** The music button hid the toolbar: the music panel takes its place. */
    public void onToolbarHidden() {
        showPanel(true);
    }

    /** Back closes an open music panel. */
    public boolean onBackPressed() {
        if (!panelShown) {
            return false;
        }
        showPanel(false);
        if (callback != null) {
            callback.onDismissed();
        }
        return true;
    }

    /**
     * Repeated calls with the same value do nothing, so the listener and playback hooks fire only
     * on a real change. panelShown is set first so that playMusic, called at the end, already sees
     * the panel as closed.
     */
    void showPanel(boolean show) {
        if (show == panelShown) {
            return;
        }
        panelShown = show;
        // Made and added to the container only once; later opens and closes reuse the same
        // fragment.
        if (panel == null) {
            panel = new ChooseAudioFragment();
            panel.setDecorateCallback(this);
            fragmentManager.beginTransaction().add(containerId, panel).commitAllowingStateLoss();
        }
        panel.setActive(show);
        if (show) {
            pauseMusic();
            // Each time it opens, the panel gets the current pick so its selection matches musicId
            // and musicPath.
            panel.selectAudio(musicId, musicPath);
            fragmentManager.beginTransaction().show(panel).commitAllowingStateLoss();
        } else {
            panel.stopPreview();
            fragmentManager.beginTransaction().hide(panel).commitAllowingStateLoss();
        }
        if (switchListener != null) {
            switchListener.onMusicSwitched(show);
        }
        // Playback restarts only after the listener has heard of the close.
        if (!show) {
            playMusic();
        }
    }

    @Override
    public void onPicked(int type, String path, String name) {
        musicId = type;
        musicPath = path;
        musicName = name;
        // The player is dropped so that playMusic builds a new one for the new path. It runs from
        // showPanel(false) only when the panel was open; if it was already closed, showPanel
        // returns early and nothing plays yet.
        releasePlayer();
        showPanel(false);
        if (callback != null) {
            callback.onPicked(type, path, name);
        }
    }

    @Override
    public void onDismissed() {
        // This closes the panel and then calls the outer callback's onDismissed; when the panel is
        // already closed, nothing happens.
        onBackPressed();
    }

    /** Plays the picked music from its start; nothing when none is picked. */
    public void playMusic() {
        // A player is made once for a path and then reused, and each call seeks to 0, so the track
        // always starts over.
        if (StringUtils.isEmpty(musicPath) || panelShown) {
            return;
        }
        try {
            if (player == null) {
                player = new MediaPlayer();
                player.setDataSource(musicPath);
                player.setLooping(true);
                player.prepare();
            }
            player.seekTo(0);
            player.start();
        } catch (Exception e) {
            Logger.e(TAG, "play music " + musicPath + " failed", e);
            releasePlayer();
        }
    }

    public void restartMusic() {
        playMusic();
    }

    public void pauseMusic() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void stopMusic() {
        releasePlayer();
    }

    void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void onPause() {
        pauseMusic();
    }

    public void onResume() {
        // This continues from where pauseMusic stopped and does not seek. It does nothing until
        // some playMusic call has made a player.
        if (player != null && !panelShown) {
            player.start();
        }
    }

    public void onDestroy() {
        releasePlayer();
    }

    public int getMusicId() {
        return musicId;
    }

    public String getMusicName() {
        return musicName;
    }

    /** Name of the filter chosen in the filter group (group 1). */
    public String getFilterName() {
        return FilterManager.getFilterName(StringUtils.parseLong(FilterManager.getFilterIdByGroup(1)));
    }

    public void saveState(Bundle outState) {
        outState.putInt("decorate_music_id", musicId);
        outState.putString("decorate_music_path", musicPath);
        outState.putString("decorate_music_name", musicName);
    }

    public void restoreState(Bundle savedState) {
        // A missing key keeps the field's current value. The player is not rebuilt here; the next
        // playMusic makes one from the restored path.
        musicId = savedState.getInt("decorate_music_id", musicId);
        musicPath = savedState.getString("decorate_music_path", musicPath);
        musicName = savedState.getString("decorate_music_name", musicName);
    }
}

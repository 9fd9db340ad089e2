package com.lemon.faceu.voip.engine;

import com.lemon.faceu.common.recorder.Recorder;
import com.lemon.faceu.common.recorder.RecorderConfig;

import java.util.concurrent.Semaphore;

/**
 * Stand-in for the video call engine (outside code: the network audio/video call SDK, not served).
 * It keeps the settings the app gives it and its state, but connects to nobody: no frame is taken
 * (acquireLock hands back no lock) and no peer ever joins. Status: 0 stopped, 1 started and waiting
 * for the peer, 2 paused.
 */
public class VoipEngine implements Recorder {
    int status;
    String roomId;
    RecorderConfig config;
    boolean mirror;
    boolean audioEnabled = true;
    boolean videoEnabled = true;
    int width;
    int height;

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getStatus() {
        return status;
    }

    public void setOutputPath(String path) {
        roomId = path;
    }

    public void start() {
        status = 1;
    }

    public void pause() {
        if (status == 1) {
            status = 2;
        }
    }

    public void setConfig(RecorderConfig config) {
        this.config = config;
    }

    public void prepare() {
        status = 0;
    }

    public void resume() {
        if (status == 2) {
            status = 1;
        }
    }

    public void stop() {
        status = 0;
        roomId = null;
    }

    /**
     * VoipLogic calls this to enable the engine again after pause.
     */
    public void release() {
        resume();
    }

    public Semaphore acquireLock(int lockType, long timeoutMs, boolean sync) {
        return null;
    }
}

/*
 * Contract for a recorder: mirroring, audio and video switches, frame size and output path,
 * configuration, the prepare, start, pause, resume, stop and release lifecycle, and acquiring a
 * lock as a Semaphore.
 */
package com.lemon.faceu.common.recorder;

import java.util.concurrent.Semaphore;

public interface Recorder {

    public interface RecorderListener {
    }


    void setMirror(boolean mirror);

    void setAudioEnabled(boolean enabled);

    void setVideoEnabled(boolean enabled);

    void setSize(int width, int height);

    int getStatus();

    void setOutputPath(String path);

    void start();

    void pause();

    void setConfig(RecorderConfig config);

    void prepare();

    void resume();

    void stop();

    void release();

    Semaphore acquireLock(int lockType, long timeoutMs, boolean sync);

}

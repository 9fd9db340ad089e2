package com.lemon.faceu.openglfilter.compose;

import java.io.File;
import java.util.concurrent.Semaphore;

/**
 * Sink that records rendered textures to a file; drawFrame returns a Semaphore from the renderer,
 * or null when nothing is drawn.
 */
public interface Recorder {

    Semaphore drawFrame(int textureId, long timestampNs,
                        boolean isInputSizeRotated);

    File getOutputFile();

    void start();

    void stop();

    /**
     * 拍摄一次结束（比如拍完一张照片）
     */
    void onSessionEnd();

    /**
     * 预览Surface 发生变化，
     */
    void onSizeChanged(int width, int height);
}

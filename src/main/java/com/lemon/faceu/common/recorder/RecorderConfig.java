package com.lemon.faceu.common.recorder;

/**
 * What Recorder.setConfig takes. It declares no members; callers pass an empty implementation.
 */
public interface RecorderConfig {
}

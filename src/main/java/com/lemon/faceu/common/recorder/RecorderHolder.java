package com.lemon.faceu.common.recorder;

public class RecorderHolder {

    private static Recorder recorder;

    /**
     * Nothing in this class assigns recorder; callers must handle null.
     */
    public static Recorder getRecorder() {
        return recorder;
    }

}

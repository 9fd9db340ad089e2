package com.lemon.faceu.common.recorder;

public class RecorderHolder {

    private static Recorder recorder = new com.lemon.faceu.voip.engine.VoipEngine();

    /**
     * The call engine; here the stand-in of stubs/, which connects to nobody.
     */
    public static Recorder getRecorder() {
        return recorder;
    }

}

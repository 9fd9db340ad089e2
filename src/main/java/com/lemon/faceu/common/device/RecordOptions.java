/*
 * Recording options that ServerDeviceInfo fills from server XML. reset restores the defaults
 * (every flag false, ffmpegPreset 1) and describe prints one "name: value" line per field.
 */
package com.lemon.faceu.common.device;

public class RecordOptions {
    public boolean useMultipleOf16;
    public boolean useXiaomiCompat;
    public boolean useFFmpeg;
    /**
     * Separate from PboReaderOptions.usePboReader; the two are set from different XML keys (record
     * versus voip).
     */
    public boolean usePboReader;

    public boolean useFFmpegComposer;
    public int ffmpegPreset; /* default: 1 */
    public boolean composeWithSameSize;
    public boolean useSystemTime;

    public RecordOptions() {
        reset();
    }

    public void reset() {
        useMultipleOf16 = false;
        useXiaomiCompat = false;
        useFFmpeg = false;
        usePboReader = false;
        useFFmpegComposer = false;
        ffmpegPreset = 1;
        composeWithSameSize = false;
        useSystemTime = false;
    }

    /**
     * True when either useMultipleOf16 or useFFmpeg is set.
     */
    public boolean isAlignedOrFFmpeg() {
        return useMultipleOf16 || useFFmpeg;
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("useMultipleOf16: ").append(useMultipleOf16).append("\n")
                .append("useXiaomiCompat: ").append(useXiaomiCompat).append("\n")
                .append("useFFmpeg: ").append(useFFmpeg).append("\n")
                .append("usePboReader: ").append(usePboReader).append("\n")
                .append("useFFmpegComposer: ").append(useFFmpegComposer).append("\n")
                .append("ffmpegPreset: ").append(ffmpegPreset).append("\n")
                .append("composeWithSameSize: ").append(composeWithSameSize).append("\n")
                .append("useSystemTime: ").append(useSystemTime).append("\n");

        return sb.toString();
    }
}

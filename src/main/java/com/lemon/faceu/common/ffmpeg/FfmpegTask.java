package com.lemon.faceu.common.ffmpeg;

/**
 * One FFmpeg job that writes outputPath: it hands FfmpegHelper's result on to a Callback
 * together with the path that was written.
 */
public class FfmpegTask implements FfmpegHelper.FfmpegCallback {

    public interface Callback {
        void onFinished(String path, boolean succeeded);
    }

    final String outputPath;
    final Callback callback;
    /**
     * Set by FfmpegUtils.run once the job has started; null until then.
     */
    String taskId;

    FfmpegTask(String outputPath, Callback callback) {
        this.outputPath = outputPath;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        if (callback != null) {
            callback.onFinished(outputPath, true);
        }
    }

    @Override
    public void onFailed() {
        if (callback != null) {
            callback.onFinished(outputPath, false);
        }
    }

    public String getTaskId() {
        return taskId;
    }
}

/*
 * Builds one ffmpeg command that turns videoPath into a GIF at outputPath and hands it to the
 * shared FfmpegHelper. It keeps the returned task id so that stop, and every new start, can cancel
 * the running job. When the watermark is saved as a PNG in the volatile cache, that PNG becomes a
 * second input laid over each frame. Success and failure reach whichever listener was set before
 * the job ended.
 */
package com.lemon.faceu.common.ffmpeg;

import android.graphics.Bitmap;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.openglfilter.compose.MediaSource;

import java.io.File;

/**
 * Turns a video into a GIF through FfmpegHelper: the watermark (if any) is laid over every frame,
 * and unless normalSpeed the GIF plays twice as fast.
 */
public class FfmpegGifEncoder implements MediaSource {
    final String videoPath;
    final Bitmap watermark;
    final String outputPath;
    final boolean normalSpeed;
    Listener listener;
    String taskId;

    public FfmpegGifEncoder(String videoPath, Bitmap watermark, String outputPath, boolean normalSpeed) {
        this.videoPath = videoPath;
        this.watermark = watermark;
        this.outputPath = outputPath;
        this.normalSpeed = normalSpeed;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        // Calling start again cancels the previous job first, so at most one conversion per
        // encoder is tracked at a time.
        stop();
        StringBuilder cmd = new StringBuilder("ffmpeg -y -i ").append(videoPath);
        // setpts=0.5*PTS halves every timestamp (a frame at 2.0 s lands at 1.0 s), which doubles
        // the speed; the trailing comma chains it before the fps filter.
        String speed = normalSpeed ? "" : "setpts=0.5*PTS,";
        File mark = watermark == null ? null : FileUtil.createUniqueFile(PathConfig.volatileCachePath, ".png");
        // If saving the PNG fails, the else branch uses the plain filter chain and the GIF carries
        // no watermark.
        if (mark != null && BitmapUtil.saveAsFormatFile(watermark, mark, Bitmap.CompressFormat.PNG)) {
            // overlay=W-w:H-h places the mark at main size minus mark size, so its bottom-right
            // corner meets the frame's; fps=10 keeps ten frames a second.
            cmd.append(" -i ").append(mark.getAbsolutePath()).append(" -filter_complex [0:v]").append(speed)
                    .append("fps=10[g];[g][1:v]overlay=W-w:H-h");
        } else {
            cmd.append(" -vf ").append(speed).append("fps=10");
        }
        // -an leaves out the audio streams.
        cmd.append(" -an ").append(outputPath);
        taskId = FfmpegHelper.getInstance().run(cmd.toString(), new FfmpegHelper.FfmpegCallback() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    // onError is given the output path, not the failure detail.
                    listener.onError(outputPath);
                }
            }
        });
    }

    @Override
    public synchronized void stop() {
        if (taskId != null) {
            FfmpegHelper.getInstance().cancelTask(taskId);
            taskId = null;
        }
    }
}

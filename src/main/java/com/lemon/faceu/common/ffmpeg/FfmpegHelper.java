/*
 * Builds each video job as an ffmpeg command string and passes it to run. run names the job
 * "ffmpeg_1", "ffmpeg_2" and so on from nextId, subscribes to
 * FFmpegServiceBinder.bindCommandService and stores the resulting Disposable in tasks under that
 * id. The id returned by each public job method is the handle for cancelTask. The entry leaves
 * tasks when the job's result or error arrives, or when the job is cancelled. Access to tasks goes
 * through its own lock, nextId is atomic, and getInstance uses the class lock.
 */
package com.lemon.faceu.common.ffmpeg;

import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Video jobs as FFmpeg command lines, each run in FFmpegCommandService through
 * FFmpegServiceBinder. Every job has a task id; cancelling it (cancelTask or stopTask) drops the
 * job and its callback. Callbacks come on the main thread.
 */
public class FfmpegHelper {
    private static final String TAG = "FfmpegHelper";

    public interface FfmpegCallback {
        void onSuccess();

        void onFailed();
    }

    static FfmpegHelper instance;

    public static synchronized FfmpegHelper getInstance() {
        if (instance == null) {
            instance = new FfmpegHelper();
        }
        return instance;
    }

    final AtomicInteger nextId = new AtomicInteger(1);
    final Map<String, Disposable> tasks = new HashMap<>();

    /**
     * The video with the picture over it, its rotation set to orientation; the sound is the
     * video's, the mixed-in audio's, or both mixed, as keepAudio and mixAudioPath say.
     */
    public String compose(String videoPath, int orientation, String bitmapPath, String mixAudioPath,
                          boolean keepAudio, String outputPath, long bitRate, FfmpegCallback callback) {
        // A null or empty mixAudioPath counts as no mixed-in audio, so input 2 exists only when
        // mix is true.
        boolean mix = mixAudioPath != null && !mixAudioPath.isEmpty();
        StringBuilder cmd = new StringBuilder("ffmpeg -y -i ").append(videoPath)
                .append(" -i ").append(bitmapPath);
        if (mix) {
            cmd.append(" -i ").append(mixAudioPath);
        }
        // Input 0 is the video and input 1 the picture; overlay=0:0 lays the picture at the
        // top-left corner and labels the result [v].
        cmd.append(" -filter_complex [0:v][1:v]overlay=0:0[v]");
        if (mix && keepAudio) {
            // amix blends the video's own track with input 2; duration=first makes the mix as long
            // as the video's audio.
            cmd.append(";[0:a][2:a]amix=inputs=2:duration=first[a] -map [v] -map [a]");
        } else if (mix) {
            cmd.append(" -map [v] -map 2:a");
        } else if (keepAudio) {
            // The trailing question mark makes the audio map optional, so a video without sound
            // still encodes instead of failing.
            cmd.append(" -map [v] -map 0:a?");
        } else {
            cmd.append(" -map [v] -an");
        }
        // -shortest ends the output with the shortest mapped stream; for example, a 10 s video
        // mapped with 6 s of mixed audio gives 6 s.
        cmd.append(" -metadata:s:v rotate=").append(orientation)
                .append(" -b:v ").append(bitRate)
                .append(" -shortest ").append(outputPath);
        return run(cmd.toString(), callback);
    }

    /**
     * Normal speed copies the video; otherwise it plays twice as fast, without sound.
     */
    public String changeSpeed(String videoPath, String outputPath, boolean normal, FfmpegCallback callback) {
        // -c copy copies the streams without re-encoding, while the fast path must re-encode the
        // video because setpts rewrites its timestamps.
        String cmd = normal
                ? "ffmpeg -y -i " + videoPath + " -c copy " + outputPath
                : "ffmpeg -y -i " + videoPath + " -filter:v setpts=0.5*PTS -an " + outputPath;
        return run(cmd, callback);
    }

    public String rotateVideo(String videoPath, String outputPath, int degree, FfmpegCallback callback) {
        // Only the rotate tag of the video stream changes; the streams are copied untouched.
        return run("ffmpeg -y -i " + videoPath + " -metadata:s:v rotate=" + degree + " -c copy " + outputPath,
                callback);
    }

    /**
     * listPath names the segments, one "file 'path'" line each.
     */
    public String concatVideos(String outputPath, String listPath, FfmpegCallback callback) {
        // -safe 0 lets the list name absolute paths, which the concat demuxer otherwise rejects.
        return run("ffmpeg -y -f concat -safe 0 -i " + listPath + " -c copy " + outputPath, callback);
    }

    public void cancelTask(String taskId) {
        Disposable task;
        synchronized (tasks) {
            // The task is removed under the lock and disposed outside it; an unknown or already
            // finished id finds nothing and does nothing.
            task = tasks.remove(taskId);
        }
        if (task != null) {
            Logger.i(TAG, "cancel task %s", taskId);
            task.dispose();
        }
    }

    public void stopTask(String taskId) {
        cancelTask(taskId);
    }

    String run(String command, final FfmpegCallback callback) {
        final String taskId = "ffmpeg_" + nextId.getAndIncrement();
        Logger.i(TAG, "task %s: %s", taskId, command);
        Disposable task = FFmpegServiceBinder.bindCommandService(command).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) {
                // The job removes its own entry before calling back, so a later cancelTask with
                // this id does nothing.
                synchronized (tasks) {
                    tasks.remove(taskId);
                }
                if (callback == null) {
                    return;
                }
                if (success) {
                    callback.onSuccess();
                } else {
                    callback.onFailed();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                synchronized (tasks) {
                    tasks.remove(taskId);
                }
                Logger.e(TAG, "task %s failed: %s", taskId, throwable.getMessage());
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        // Only a subscription that is not yet disposed is stored, so a job that ended during
        // subscribe is not left in tasks as an entry nobody removes.
        synchronized (tasks) {
            if (!task.isDisposed()) {
                tasks.put(taskId, task);
            }
        }
        return taskId;
    }
}

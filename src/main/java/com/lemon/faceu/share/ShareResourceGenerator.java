/*
 * Builds what is needed to share a recorded video: a thumbnail bitmap, a share URL and a cover
 * URL, uploading the video and its first frame along the way. A Builder fills a Config, and
 * generate runs a StateMachine whose states are extract thumbnail, draw overlay, upload video,
 * upload first frame, succeeded and failed. Each step runs as a task posted to TaskRunner by
 * execute. It either does its work or starts an asynchronous fetch or upload, then calls
 * transition with done, failed or skipped, which moves the machine and posts the next step. Steps
 * share results through fields such as firstFrame, finalThumb and the URLs, and the outcome
 * reaches the GenerateCallback from the final state.
 */
package com.lemon.faceu.share;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;

import com.lemon.faceu.common.cdn.uploader.CdnCallback;
import com.lemon.faceu.common.cdn.manager.UploadListener;
import com.lemon.faceu.common.cdn.manager.UploadManager;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;

@NBSInstrumented
public class ShareResourceGenerator {

    /**
     * Holder read by every step of a run.
     */
    public static class Config {
        String videoPath;
        boolean extractFromVideo;
        int thumbWidth;
        int thumbHeight;
        boolean needShare;
        /**
         * A value of -1 makes drawOverlay skip its step; the Builder starts it at -1.
         */
        int overlayResId;
        /**
         * Width and height the overlay is scaled to before it is centred on the thumbnail.
         */
        int overlaySize;
    }

    public static class Builder {
        Config config = new Config();

        public Builder() {
            config.extractFromVideo = false;
            config.overlayResId = -1;
        }

        public Builder setVideoPath(String videoPath) {
            config.videoPath = videoPath;
            return this;
        }

        /**
         * With extract false the first state reports skipped and jumps to the video upload, so
         * width and height are not used by extractThumb.
         */
        public Builder setThumbSpec(boolean extract, int width, int height) {
            config.extractFromVideo = extract;
            config.thumbWidth = width;
            config.thumbHeight = height;
            return this;
        }

        public Builder setNeedShare(boolean needShare) {
            config.needShare = needShare;
            return this;
        }

        /**
         * Returns the same Config object on every call, so a later setter call still changes a
         * Config already handed out.
         */
        public Config build() {
            return config;
        }
    }

    /**
     * At most one of these is called per run, from the task posted for state 4 or state 5.
     */
    public interface GenerateCallback {
        /**
         * width and height are the size of the extracted frame before cropping, not the size of
         * thumb.
         */
        void onGenerateSucceeded(Bitmap thumb, String shareurl, String videobg, int width, int height, String shareUrlPrefix);
        void onGenerateFailed();
    }


    Config config;
    StateMachine stateMachine;
    GenerateCallback generateCallback;
    /**
     * Frame taken from the video, kept unscaled because state 3 saves it as the uploaded cover
     * image.
     */
    Bitmap firstFrame;
    /**
     * Bitmap handed to the caller: firstFrame itself when it already has the requested size,
     * otherwise a cropped and scaled copy, possibly with the overlay drawn on it.
     */
    Bitmap finalThumb;
    String shareUrl;
    String coverUrl;
    String shareUrlPrefix;
    /**
     * Size of firstFrame, reported in onGenerateSucceeded; both stay 0 when extraction is skipped.
     */
    int thumbWidth, thumbHeight;

    /**
     * The upload in flight, kept so cancel can stop it; each new upload replaces it.
     */
    CdnCallback uploadTask = null;

    public ShareResourceGenerator(Config config) {
        this.config = config;
        stateMachine = new StateMachine();
        // state: 0-extract thumb from video, 1-draw overlay, 2-upload video, 3-upload first frame, 4-succeeded, 5-failed
        // action: 0-done, 1-failed, 2-skipped
        stateMachine.addRule(0, 0, 1);
        // Rules read (state, action, next state). With the line above, skipping extraction jumps
        // from 0 to 2 and so also bypasses the overlay, while a failure in any step goes to 5.
        stateMachine.addRule(0, 1, 5);
        stateMachine.addRule(0, 2, 2);
        stateMachine.addRule(1, 0, 2);
        stateMachine.addRule(1, 1, 5);
        stateMachine.addRule(1, 2, 2);
        stateMachine.addRule(2, 0, 3);
        stateMachine.addRule(2, 1, 5);
        stateMachine.addRule(2, 2, 3);
        // State 3 has no skip rule, so fetchUploadToken reports done when sharing is off; states 4
        // and 5 have no rules and end the run.
        stateMachine.addRule(3, 0, 4);
        stateMachine.addRule(3, 1, 5);
    }

    /**
     * Precondition: Config.videoPath is non-empty, else a RuntimeException is thrown before
     * anything runs. Each call resets the machine to state 0, but fields set by an earlier run are
     * not cleared here.
     */
    public void generate(GenerateCallback generateCallback) {
        if (StringUtils.isEmpty(config.videoPath)) {
            throw new RuntimeException("videoPath is null");
        }

        this.generateCallback = generateCallback;
        stateMachine.setState(0);
        execute();
    }

    /**
     * Stops only the upload referenced by uploadTask and drops the reference; a fetch already sent
     * or a step already posted is not touched here.
     */
    public void cancel() {
        if (null != uploadTask) {
            uploadTask.cancel();
            uploadTask = null;
        }
        Logger.i("ShareResourceGenerator", "cancel generate");
    }

    /**
     * Posts one task that runs the handler for the current state, so every step starts on
     * TaskRunner; transition calls this again after each move.
     */
    void execute() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                switch (stateMachine.getState()) {
                    case 0:
                        extractThumb();
                        break;
                    case 1:
                        drawOverlay();
                        break;
                    case 2:
                        fetchSceneShare();
                        break;
                    case 3:
                        fetchUploadToken();
                        break;
                    case 4:
                        notifySuccess();
                        break;
                    case 5:
                        notifyFailure();
                        break;
                    default:
                        Logger.e("ShareResourceGenerator", "impossible state");
                        break;
                }
            }
        };
        TaskRunner.execute(r, "gen_execute");
    }

    /**
     * Applies action to the current state and schedules the next step; an action with no rule only
     * logs, which leaves the run where it is with no callback fired.
     */
    void transition(int action) {
        if (!stateMachine.hasRule(stateMachine.getState(), action)) {
            Logger.e("ShareResourceGenerator", "no rule for state-action %d-%d",
                    stateMachine.getState(), action);
        } else {
            Logger.i("ShareResourceGenerator", "state-action %d-%d", stateMachine.getState(), action);
            stateMachine.doAction(action);
            execute();
        }
    }

    /**
     * Pulls a frame from the video, first at 100 ms and then near the midpoint, and turns it into
     * finalThumb of the configured size.
     */
    void extractThumb() {
        if (!config.extractFromVideo) {
            // Skipped: rule (0,2) jumps to the upload state and leaves firstFrame and finalThumb
            // null.
            transition(2);
            return;
        }

        Logger.i("ShareResourceGenerator", "extractThumb, videoPath: " + config.videoPath);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(config.videoPath);
        } catch (IllegalArgumentException e) {
            Logger.e("ShareResourceGenerator", "setDataSource failed, file exist: " + new File(config.videoPath).exists());
            releaseRetriever(retriever);
            transition(1);
            return;
        }

        // The time is in microseconds, so 100 * 1000 asks for the frame closest to 100 ms in.
        firstFrame = retriever.getFrameAtTime(100 * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
        String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // Duration metadata is milliseconds as text; when it is absent it counts as 0, and both
        // retries then ask for time 0.
        long duration = durationStr == null ? 0 : Long.parseLong(durationStr);
        float halfDuration = duration / 2.0f;
        // Converts half the duration to microseconds: a 10000 ms video gives 5000.0 and so
        // 5,000,000 µs.
        long midpointUs = (long)(halfDuration * 1000);
        if (null == firstFrame) {
            Logger.e("ShareResourceGenerator", "can't extract thumb, try again");
            firstFrame = retriever.getFrameAtTime(midpointUs, MediaMetadataRetriever.OPTION_CLOSEST);
        }

        if (null == firstFrame) {
            Logger.e("ShareResourceGenerator", "can't extract thumb, try twice");
            // The last attempt uses the single-argument overload, which looks for a nearby sync
            // frame rather than the exact closest frame.
            firstFrame = retriever.getFrameAtTime(midpointUs);
        }
        // Released before any transition, so the retriever is freed whichever way the step ends.
        releaseRetriever(retriever);

        if (null == firstFrame) {
            Logger.e("ShareResourceGenerator", "can't extract thumb, failed");
            transition(1);
            return;
        }

        // Records the raw frame size; the caller receives these values, not the configured
        // thumbnail size.
        thumbWidth = firstFrame.getWidth();
        thumbHeight = firstFrame.getHeight();

        // No crop is needed when the sizes already match, so finalThumb and firstFrame can be the
        // same object; drawOverlay checks this before recycling.
        if (firstFrame.getWidth() == config.thumbWidth && firstFrame.getHeight() == config.thumbHeight) {
            finalThumb = firstFrame;
        } else {
            finalThumb = BitmapUtil.cropAndScaleBitmap(firstFrame, true,
                    config.thumbWidth, config.thumbHeight);
        }

        // A null crop result fails the run.
        transition(finalThumb == null ? 1 : 0);
    }

    /**
     * Errors from release are logged and swallowed, so cleanup never changes the outcome of the
     * step.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Logger.e("ShareResourceGenerator", "release retriever failed: " + e.getMessage());
        }
    }

    void drawOverlay() {
        // No overlay is configured, so rule (1,2) moves on to the upload state.
        if (config.overlayResId == -1) {
            transition(2);
            return;
        }

        // This state is reached only after extraction reported done, so a null thumb here counts
        // as a failure.
        if (null == finalThumb) {
            Logger.e("ShareResourceGenerator", "can't find thumb");
            transition(1);
        } else {
            Resources resources = AppContext.getInstance().getContext().getResources();
            Bitmap overlayBitmap = NBSBitmapFactoryInstrumentation.decodeResource(resources, config.overlayResId);
            if (null == overlayBitmap) {
                Logger.e("ShareResourceGenerator", "can't load resource: " + config.overlayResId);
                transition(1);
                return;
            }
            Bitmap scaledOverlay = BitmapUtil.scaleBitmap(overlayBitmap, config.overlaySize, config.overlaySize);
            // The source is recycled only when scaling returned a new bitmap; recycling it when it
            // is the same object would destroy scaledOverlay too.
            if (overlayBitmap != scaledOverlay) {
                overlayBitmap.recycle();
            }
            if (scaledOverlay == null) {
                Logger.e("ShareResourceGenerator", "scale bitmap failed");
                transition(1);
                return;
            }

            // Centres the overlay. The subtraction and division are integer arithmetic before
            // widening to float, so a 300 px thumb with a 101 px overlay gives 199 / 2 = 99.
            float left = (finalThumb.getWidth() - scaledOverlay.getWidth()) / 2;
            float top = (finalThumb.getHeight() - scaledOverlay.getHeight()) / 2;

            // Draws into a fresh bitmap so that firstFrame stays unchanged; it may be the same
            // object as finalThumb and is later saved as the cover.
            Bitmap canvasBitmap = Bitmap.createBitmap(finalThumb.getWidth(), finalThumb.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);
            canvas.drawBitmap(finalThumb, 0f, 0f, null);

            canvas.drawBitmap(scaledOverlay, left, top, null);
            // The old thumb is recycled only when it is a separate copy, because firstFrame is
            // still needed in state 3.
            if (finalThumb != firstFrame) {
                finalThumb.recycle();
            }
            finalThumb = canvasBitmap;
            transition(0);
        }
    }

    /**
     * Without sharing, the video upload is skipped; otherwise the reply arrives in
     * sceneShareCallback, which starts the upload.
     */
    void fetchSceneShare() {
        if (!config.needShare) {
            transition(2);
        } else {
            SceneVideoShareFetcher shareFetcher = new SceneVideoShareFetcher(sceneShareCallback);
            shareFetcher.start();
        }
    }

    void fetchUploadToken() {
        // firstFrame is set only by extractThumb, so this state needs extraction to have run and
        // succeeded.
        if (firstFrame == null) {
            Logger.e("ShareResourceGenerator", "first frame is null");
            transition(1);
        } else if (!config.needShare) {
            // With sharing off, done takes state 3 straight to success, and shareUrl and coverUrl
            // stay null.
            transition(0);
        } else {
            UploadTokenFetcher uploadTokenFetcher = new UploadTokenFetcher(uploadTokenCallback);
            uploadTokenFetcher.start();
        }
    }

    /**
     * Handles the video share reply. An empty filename, including the all-null failure report,
     * fails the run; otherwise the URLs are stored and the video file is uploaded under the name
     * and token the server gave, and UploadCallback advances the machine.
     */
    SceneVideoShareFetcher.Callback sceneShareCallback = new SceneVideoShareFetcher.Callback() {

        @Override
        public void onSceneShareReady(String filename, String token, String picUrl, String shareUrlPrefix) {
            if (StringUtils.isEmpty(filename)) {
                transition(1);
            } else {
                ShareResourceGenerator.this.shareUrlPrefix = shareUrlPrefix;
                // The url field from the video share reply becomes the share URL reported to the
                // caller.
                shareUrl = picUrl;
                uploadTask = new CdnCallback();
                UploadManager.getInstance().upload(0, config.videoPath, filename, token, null, new UploadCallback(filename, token), uploadTask);
            }
        }
    };

    /**
     * Second round trip: checks the reply, writes firstFrame to a cache file and uploads it as the
     * cover; coverUrl is the URL the server returned for that picture.
     */
    UploadTokenFetcher.Callback uploadTokenCallback = new UploadTokenFetcher.Callback() {
        @Override
        public void onTokenReady(String filename, String tokenSvr, String picUrl) {
            if (StringUtils.isEmpty(filename)) {
                Logger.e("ShareResourceGenerator", "server return filename is nil");
                transition(1);
                return;
            }
            coverUrl = picUrl;
            if (StringUtils.isEmpty(coverUrl)) {
                Logger.e("ShareResourceGenerator", "server return coverurl is nil");
                transition(1);
                return;
            }

            File file = FileUtil.createUniquePngFile(PathConfig.volatileCachePath);
            if (!BitmapUtil.saveAsJpegFile(firstFrame, file)) {
                Logger.e("ShareResourceGenerator", "save first frame failed");
                transition(1);
            } else {
                uploadTask = new CdnCallback();
                UploadManager.getInstance().upload(0, file.toString(), filename, tokenSvr, null, new UploadCallback(filename, tokenSvr), uploadTask);
            }
        }
    };

    /**
     * Used by both uploads. Success sends done, which moves state 2 to 3 or state 3 to 4,
     * depending on which upload finished.
     */
    class UploadCallback implements UploadListener {
        /**
         * Used only in the log message of onUploadProgress.
         */
        String filename;
        String fileToken;

        public UploadCallback(String filename, String fileToken) {
            this.filename = filename;
            this.fileToken = fileToken;

        }

        @Override
        public void onUploadSuccess(String s) {
            Logger.i("ShareResourceGenerator", "upload success");
            transition(0);
        }

        @Override
        public void onUploadFailure(String s) {
            Logger.e("ShareResourceGenerator", "upload failed");
            transition(1);
        }

        @Override
        public void onUploadProgress(String s) {
            Logger.e("ShareResourceGenerator", "token is overdue, filename: %s, fileToken: %s", filename, fileToken);
            transition(1);
        }

    }

    /**
     * Reached only through state 4. It passes the values collected by earlier steps, any of which
     * may be null or 0 when their steps were skipped.
     */
    void notifySuccess() {
        Logger.i("ShareResourceGenerator", "generate succ");
        if (generateCallback != null) {
            generateCallback.onGenerateSucceeded(finalThumb, shareUrl, coverUrl, thumbWidth, thumbHeight, shareUrlPrefix);
        }
    }

    /**
     * Reached through state 5 from any failing step; no partial results are passed on.
     */
    void notifyFailure() {
        Logger.e("ShareResourceGenerator", "generate failed");
        if (generateCallback != null) {
            generateCallback.onGenerateFailed();
        }
    }

}

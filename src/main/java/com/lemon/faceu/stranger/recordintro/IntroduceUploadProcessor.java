/*
 * Uploads a user's introduction (a decorated picture and an optional video) as a numbered state
 * machine: location, video compose, video upload, thumbnail extraction, picture upload, server
 * update, then finish (6) or failure (7). Each step runs from execute() on a TaskRunner task and
 * ends by calling transition(), which advances the StateMachine and schedules the next step. Async
 * callbacks (composer, location, token fetches, CDN uploads, server update) are what drive most
 * transitions. At each step saveState() writes the IntroduceInfo as JSON to account setting 55, so
 * fields already filled such as introVideoUrl or composerVideoPath let those steps be skipped.
 */
package com.lemon.faceu.stranger.recordintro;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.device.ServerDeviceInfo;
import com.lemon.faceu.common.download.UpdateIntroduceScene;
import com.lemon.faceu.common.download.HttpSceneGetUploadToken;
import com.lemon.faceu.common.events.StrangerStatusEvent;
import com.lemon.faceu.common.ffmpeg.FfmpegComposer;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.common.cdn.manager.UploadListener;
import com.lemon.faceu.common.cdn.manager.UploadManager;
import com.lemon.faceu.common.cdn.uploader.CdnCallback;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.data.LocationFetcher;
import com.lemon.faceu.openglfilter.compose.GlComposer;
import com.lemon.faceu.openglfilter.compose.MediaSource;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.stranger.misc.IntroduceInfo;
import com.lemon.faceu.videosend.CdnTokenFetchTask;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

@NBSInstrumented
public class IntroduceUploadProcessor {

    /**
     * Receives the final outcome once, from finishUpload (true) or reportFailure (false), unless
     * detachListener() cleared it first.
     */
    public interface IntroduceUploadListener {
        /**
         * introduce状态上传结束回调
         *
         * @param status   成功或者失败
         * @param introduce 童鞋信息对象
         */
        void onResult(boolean status, IntroduceInfo introduce);
    }

    /**
     * Holds both the record and the processor weakly; if either has been collected, onResult
     * returns early and the machine stays in state 5 with no further callback.
     */
    private static class IntroUpdateCallback implements UpdateIntroduceScene.IntroduceCallback {
        private WeakReference<IntroduceInfo> recordRef;

        private WeakReference<IntroduceUploadProcessor> processorRef;

        public IntroUpdateCallback(IntroduceInfo record, IntroduceUploadProcessor processor) {
            recordRef = new WeakReference<>(record);
            processorRef = new WeakReference<>(processor);
        }

        @Override
        public void onResult(boolean status, String textureToken, String videoToken) {
            if (null == recordRef.get()) return;
            if (null == processorRef.get()) return;
            if (status) {
                recordRef.get().introPicUrl = textureToken;
                recordRef.get().introVideoUrl = videoToken;
                processorRef.get().transition(0);
            } else {
                processorRef.get().transition(1);
            }
        }
    }

    IntroduceInfo introduce;
    IntroduceUploadListener listener;
    StateMachine stateMachine;
    CdnCallback uploadTask = null;
    MediaSource composer = null;
    String composeOutputPath;
    boolean needLocation;
    /**
     * Reads composeOutputPath, set in composeMedia before start(); an empty path is treated as
     * failure even though the composer reported finishing.
     */
    MediaSource.Listener composerListener = new MediaSource.Listener() {
        @Override
        public void onFinished() {
            String filePath = composeOutputPath;
            Logger.d(TAG, "composer filePath:" + filePath);
            if (StringUtils.isEmpty(filePath)) {
                transition(1);
            } else {
                introduce.composerVideoPath = filePath;
                transition(0);
            }
        }

        @Override
        public void onError(String message) {
            Logger.d(TAG, "composer failed");
            transition(1);
        }
    };
    /**
     * A location error still advances (action 0), so a missing location never fails the upload;
     * the coordinates simply stay at their previous values.
     */
    LocationFetcher.LocationCallback locationListener = new LocationFetcher.LocationCallback() {
        @Override
        public void onLocationError() {
            transition(0);
        }

        @Override
        public void onLocationReceived(double latitude, double longitude) {
            introduce.latitude = latitude;
            introduce.longitude = longitude;
            transition(0);
        }
    };
    /**
     * Stores the token in introPicUrl before the upload finishes; PicTokenCallback clears it on
     * failure, so a later run does not skip the upload in fetchLocation's successor chain.
     */
    HttpSceneGetUploadToken.UploadTokenListener qiniuTokenListener = new HttpSceneGetUploadToken.UploadTokenListener() {
        @Override
        public void onResult(boolean status, String fileToken, String fileName, String filePathPrefix) {
            if (StringUtils.isEmpty(fileToken)) {
                transition(1);
            } else {
                introduce.introPicUrl = fileToken;
                uploadTask = new CdnCallback();
                UploadManager.getInstance().upload(0, introduce.decoratePicPath, fileToken, fileName, null, new PicTokenCallback(fileToken, fileName), uploadTask);
            }
        }
    };
    /**
     * Same pattern as the picture path: introVideoUrl gets the token first and is cleared again by
     * VideoTokenCallback when the upload fails or the token expires.
     */
    CdnTokenFetchTask.CdnTokenListener videoUploadListener = new CdnTokenFetchTask.CdnTokenListener() {
        @Override
        public void onTokenResult(boolean status, String fileName, String urlPrefix, String fileToken, String nonce, String sysTime) {
            if (StringUtils.isEmpty(fileToken)) {
                transition(1);
            } else {
                introduce.introVideoUrl = fileToken;
                uploadTask = new CdnCallback();
                UploadManager.getInstance().upload(0, introduce.composerVideoPath, fileToken, fileName, null, new VideoTokenCallback(fileToken, fileName), uploadTask);
            }
        }
    };
    private static final String TAG = "IntroduceUploadProcessor";

    /**
     * Completion listener for the video upload; success advances state 2 to 3, and failure or
     * token expiry resets introVideoUrl to "" and fails.
     */
    class VideoTokenCallback implements UploadListener {

        public VideoTokenCallback(String token, String fileName) {
            this.fileToken = token;
            this.fileName = fileName;
        }

        @Override
        public void onUploadSuccess(String tag) {
            Logger.i(TAG, "upload success");
            transition(0);
        }

        String fileToken;
        String fileName;

        @Override
        public void onUploadProgress(String tag) {
        }

        public void onTokenExpired(String tag) {
            Logger.e(TAG, "token is overdue, filename: %s, fileToken: %s", fileToken, fileName);
            introduce.introVideoUrl = "";
            transition(1);
        }

        @Override
        public void onUploadFailure(String tag) {
            Logger.e(TAG, "upload failed");
            introduce.introVideoUrl = "";
            transition(1);
        }
    }

    /**
     * Completion listener for the picture upload; success advances state 4 to 5, and failure or
     * token expiry resets introPicUrl to "" and fails.
     */
    class PicTokenCallback implements UploadListener {

        public PicTokenCallback(String token, String fileName) {
            this.fileToken = token;
            this.fileName = fileName;
        }

        @Override
        public void onUploadSuccess(String tag) {
            Logger.i(TAG, "upload success");
            transition(0);
        }

        String fileToken;
        String fileName;

        @Override
        public void onUploadProgress(String tag) {
        }

        public void onTokenExpired(String tag) {
            Logger.e(TAG, "token is overdue, filename: %s, fileToken: %s", fileToken, fileName);
            introduce.introPicUrl = "";
            transition(1);
        }

        @Override
        public void onUploadFailure(String tag) {
            Logger.e(TAG, "upload failed");
            introduce.introPicUrl = "";
            transition(1);
        }
    }

    public IntroduceUploadProcessor(IntroduceInfo introduce, boolean needLocation) {
        this.introduce = introduce;
        this.needLocation = needLocation;
        stateMachine = new StateMachine();
        // addRule(state, action, nextState): action 0 advances, 1 fails, 2 skips the video steps
        stateMachine.addRule(0, 0, 1);
        stateMachine.addRule(0, 1, 7);
        stateMachine.addRule(1, 0, 2);
        stateMachine.addRule(1, 1, 7);
        stateMachine.addRule(1, 2, 4);
        stateMachine.addRule(2, 0, 3);
        stateMachine.addRule(2, 1, 7);
        stateMachine.addRule(3, 0, 4);
        stateMachine.addRule(3, 1, 7);
        stateMachine.addRule(4, 0, 5);
        stateMachine.addRule(4, 1, 7);
        stateMachine.addRule(5, 0, 6);
        stateMachine.addRule(5, 1, 7);
    }

    /**
     * Throws only when both the picture and the video paths are empty. Setting introduce.state to
     * 0 makes the first saveState(1) count as a change, so a StrangerStatusEvent is published when
     * the work starts.
     */
    public void start(IntroduceUploadListener listener) {
        if (StringUtils.isEmpty(introduce.decoratePicPath) && StringUtils.isEmpty(introduce.originVideoPath)) {
            throw new RuntimeException("path is null");
        }

        this.listener = listener;
        introduce.state = 0;
        stateMachine.setState(0);
        execute();
    }

    /**
     * Dispatches on the current state on a background task. Every step method must end in
     * transition() or hand off to a callback that does, otherwise the pipeline stalls silently.
     */
    void execute() {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                switch (stateMachine.getState()) {
                    case 0:
                        fetchLocation();
                        break;
                    case 1:
                        composeMedia();
                        break;
                    case 2:
                        uploadVideo();
                        break;
                    case 3:
                        extractThumb();
                        break;
                    case 4:
                        fetchQiniuToken();
                        break;
                    case 5:
                        updateIntroduce();
                        break;
                    case 6:
                        finishUpload();
                        break;
                    case 7:
                        reportFailure();
                        break;
                    default:
                        Logger.e(TAG, "impossible state");
                        break;
                }
            }
        }, "upload_execute");
    }

    /**
     * Skips with action 2 when there is no source video, and advances at once when a composed file
     * already exists from an earlier run. Otherwise it overlays the decoded decorated picture on
     * the video, with FFmpeg or OpenGL chosen by a server device flag, and writes to a new file in
     * the video temp dir.
     */
    void composeMedia() {
        if (!saveState(1)) {
            transition(1);
        } else if (StringUtils.isEmpty(introduce.originVideoPath)) {
            // 不需要合成视频
            transition(2);
        } else if (!StringUtils.isEmpty(introduce.composerVideoPath)) {
            // 视频已经合成
            transition(0);
        } else {
            Bitmap bmp = NBSBitmapFactoryInstrumentation.decodeFile(introduce.decoratePicPath);
            File pngFile = FileUtil.createUniquePngFile(FileUtil.getVideoTmpDir());
            composeOutputPath = pngFile.getAbsolutePath();
            if (ServerDeviceInfo.recordInfo.useFFmpegComposer) {
                composer = new FfmpegComposer(introduce.originVideoPath, pngFile.getAbsolutePath(), bmp, introduce.mixAudioPath, !introduce.isSilent, false, null, 0);
            } else {
                composer = new GlComposer(introduce.originVideoPath, bmp, introduce.mixAudioPath, pngFile.getAbsolutePath(), !introduce.isSilent, false, null);
            }
            composer.setListener(composerListener);
            composer.start();
        }
    }

    /**
     * A non-empty introVideoUrl means the video was uploaded earlier, so the token fetch and
     * upload are skipped.
     */
    void uploadVideo() {
        if (!saveState(1)) {
            transition(1);
        } else if (!StringUtils.isEmpty(introduce.introVideoUrl)) {
            // 视频已经上传
            transition(0);
        } else {
            introduce.state = 1;
            (new CdnTokenFetchTask(null, null, null, 1, videoUploadListener)).start();
        }
    }

    /**
     * Replaces decoratePicPath with a frame taken from the composed video, so the picture uploaded
     * in state 4 is this thumbnail, not the decorated picture.
     */
    void extractThumb() {
        if (!saveState(1)) {
            transition(1);
        } else {
            Logger.i(TAG, "extractThumb, videoPath: " + introduce.composerVideoPath);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(introduce.composerVideoPath);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "setDataSource failed, file exist: " + (new File(introduce.composerVideoPath)).exists());
                transition(1);
                return;
            }

            // Duration is in milliseconds and getFrameAtTime takes microseconds. For example 8000
            // ms gives 4000.0 * 1000 = 4,000,000 µs, the midpoint; the fallbacks try 100,000 µs
            // (0.1 s) and then the default seek option.
            long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            long frametime = (long) ((duration / 2.0f) * 1000);
            Bitmap bmp = retriever.getFrameAtTime(frametime, MediaMetadataRetriever.OPTION_CLOSEST);
            if (null == bmp) {
                bmp = retriever.getFrameAtTime(100000, MediaMetadataRetriever.OPTION_CLOSEST);
            }
            if (null == bmp) {
                bmp = retriever.getFrameAtTime(frametime);
            }
            if (null == bmp) {
                Logger.e(TAG, "can't extract thumb");
                transition(1);
            } else {
                File outFile = FileUtil.createUniquePngFile(FileUtil.getVideoTmpDir());
                if (!BitmapUtil.saveAsJpegFile(bmp, outFile)) {
                    Logger.e(TAG, "save bitmap to file failed");
                    transition(1);
                } else {
                    // Rounds the duration up to whole seconds: 8300 ms gives 8 + 1 = 9, while 8000
                    // ms gives exactly 8.
                    introduce.burnTime = (int) duration / 1000 + (duration % 1000 > 0 ? 1 : 0);
                    introduce.decoratePicPath = outFile.getAbsolutePath();
                    transition(0);
                }
            }
        }
    }

    /**
     * As with the video, an existing introPicUrl means the picture was already uploaded, so this
     * step advances without a new token.
     */
    void fetchQiniuToken() {
        if (!saveState(1)) {
            transition(1);
        } else if (!StringUtils.isEmpty(introduce.introPicUrl)) {
            // 图片已经上传
            transition(0);
        } else {
            introduce.state = 1;
            Logger.i(TAG, "getqiniutoken start");
            (new HttpSceneGetUploadToken("1", qiniuTokenListener)).start();
        }
    }

    /**
     * With no video URL (picture only), burnTime falls back to 10; otherwise it keeps the value
     * computed from the video duration in extractThumb.
     */
    void updateIntroduce() {
        if (!saveState(1)) {
            Logger.e(TAG, "update status failed");
            transition(1);
        } else {
            if (StringUtils.isEmpty(introduce.introVideoUrl)) {
                introduce.burnTime = 10;
            }
            Logger.d(TAG, "burntime: %d", introduce.burnTime);
            new UpdateIntroduceScene(introduce.latitude, introduce.longitude, introduce.introPicUrl, introduce.introVideoUrl, introduce.introStatus, introduce.burnTime, new IntroUpdateCallback(introduce, this)).start();
            Logger.i(TAG, "start update introduce");

        }
    }

    /**
     * LocationFetcher is started on the main looper via a Handler, not on the TaskRunner thread;
     * its callback then calls transition().
     */
    void fetchLocation() {
        if (!saveState(1)) {
            transition(1);
        } else if (needLocation) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    new LocationFetcher(locationListener).start();
                }
            });
        } else {
            transition(0);
        }
    }

    /**
     * Deletes the source video, and copies the composed video and the picture into the image cache
     * under a hash of their uploaded URLs before deleting the temp files. It then mirrors the URLs
     * and status into both the account storage and the saved login info.
     */
    void finishUpload() {
        if (!StringUtils.isEmpty(introduce.originVideoPath)) {
            FileUtil.deleteFile(new File(introduce.originVideoPath));
        }

        if (!StringUtils.isEmpty(introduce.composerVideoPath)) {
            try {
                ImageOptions.saveStream(new FileInputStream(introduce.composerVideoPath), ImageOptions.getDefault(), FileUtil.hashFileName(introduce.introVideoUrl), true);
            } catch (FileNotFoundException e) {
                Logger.e(TAG, "move video to cache failed!" + e.getMessage());
            }
            FileUtil.deleteByPath(introduce.composerVideoPath);
        }

        if (!StringUtils.isEmpty(introduce.decoratePicPath)) {
            try {
                ImageOptions.saveStream(new FileInputStream(introduce.decoratePicPath), ImageOptions.getDefault(), FileUtil.hashFileName(introduce.introPicUrl), true);
            } catch (FileNotFoundException e) {
                Logger.e(TAG, "move pic to cache failed!" + e.getMessage());
            }
            FileUtil.deleteByPath(introduce.decoratePicPath);
        }

        AccountStorage accountInfo = AppContext.getInstance().getAccount();
        accountInfo.setIntroPicUrl(introduce.introPicUrl);
        accountInfo.setIntroVideoUrl(introduce.introVideoUrl);
        accountInfo.setIntroStatus(introduce.introStatus);

        LoginInfo loginInfo = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
        if (null != loginInfo) {
            loginInfo.setIntroPic(introduce.introPicUrl);
            loginInfo.setIntroVideo(introduce.introVideoUrl);
            loginInfo.setIntroStatus(introduce.introStatus);
            LoginHelper.saveLoginInfo(loginInfo);
        }

        // State 3 marks success. If it cannot be saved the run is reported as failed instead, and
        // setting 55 is cleared only on the success path.
        if (!saveState(3)) {
            reportFailure();
        } else {
            AppContext.getInstance().getAccount().getSettings().setString(55, "");
            AppContext.getInstance().getAccount().getSettings().flush();

            if (listener != null) {
                listener.onResult(true, introduce);
            }
            Logger.i(TAG, "IntroduceUpload success");
        }

    }

    /**
     * Saves state 2 but ignores whether that save succeeded, then notifies the listener if one is
     * still attached.
     */
    void reportFailure() {
        Logger.i(TAG, "IntroduceUpload failed");
        saveState(2);
        if (listener != null) {
            listener.onResult(false, introduce);
        }
    }

    /**
     * A pair with no rule (for example any action in state 6 or 7, or action 2 outside state 1) is
     * only logged and stops the pipeline without reaching either result callback.
     */
    void transition(int action) {
        if (!stateMachine.hasRule(stateMachine.getState(), action)) {
            Logger.e(TAG, "no rule for state-action %d-%d", stateMachine.getState(), action);
        } else {
            Logger.i(TAG, "state-action %d-%d", stateMachine.getState(), action);
            stateMachine.doAction(action);
            execute();
        }
    }

    /**
     * Later results are dropped, but the pipeline keeps running to its end state.
     */
    public void detachListener() {
        if (null != listener) {
            listener = null;
        }
    }

    /**
     * Returns false only when JSON serialization fails. The event is published only when the
     * numeric state actually changes, so the repeated saveState(1) calls across steps publish
     * once.
     */
    boolean saveState(int state) {
        boolean changed = introduce.state != state;
        try {
            introduce.state = state;
            String json = introduce.toJsonString();

            AppContext.getInstance().getAccount().getSettings().setString(55, json);
            AppContext.getInstance().getAccount().getSettings().flush();
            if (changed) {
                EventPool.getInstance().publish(new StrangerStatusEvent());
            }
        } catch (JSONException e) {
            Logger.e(TAG, "exception on change Introduce upload state", e);
            return false;
        }

        return true;
    }
}

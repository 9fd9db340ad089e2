/*
 * Runs one queued log-upload job keyed by a row id in the account's failed-scene storage.
 * uploadLog loads the row, decodes its MessagePack data into UploadParams, and checks the
 * request's age and the network before handing it to startWithParams. A StateMachine then walks
 * through scan, compress and upload. Each transition is posted to the main-thread handler, and
 * handleAction starts the next step: scanning and zipping run through TaskRunner, while the upload
 * goes through UploadManager with uploadCallback. The steps pass results through fields
 * (uploadParams, filePaths, zippedPath), each written by one step and read by the next. A job ends
 * in onUploadSuccess, which deletes the row, or in onUploadFailed, which keeps it.
 */
package com.lemon.faceu.logupload;

import android.os.Handler;
import android.os.Looper;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.cdn.manager.UploadListener;
import com.lemon.faceu.common.cdn.manager.UploadManager;
import com.lemon.faceu.common.storage.FailedScene;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.util.NetworkUtils;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.CharUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.Reporter;
import com.lemon.faceu.sdk.utils.StringUtils;

import org.msgpack.MessagePack;
import org.msgpack.annotation.Index;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 上传日志处理类
 */

public class LogUploadProcessor {
    @org.msgpack.annotation.Message
    public static class UploadParams {
        @Index(0)
        public long createTime;
        @Index(1)
        public String fileKey;
        @Index(2)
        public String fileToken;
        @Index(3)
        public String startDay;        // 需要收集的日志起始天，格式:yyyyMMdd
        /**
         * Example: validDay "-3" makes scanFilesTask look at startDay and the two days before it,
         * and "3" looks at startDay and the two days after it.
         */
        @Index(4)
        public String validDay;        // 收集日志的天数，包括startDay，格式:day_count,正数代表startDay开始向后，负数代表向前
        /**
         * Only "wifi" and "mobile" can let the job start. Any other value fails with retry on
         * every attempt, until the one-day age check drops the row.
         */
        @Index(5)
        public String netLevel;
    }

    /**
     * Called when the job ends, on both the success and the failure path.
     */
    public interface OnFinishListener {
        public void onFinish();
    }

    /* ----------------- 流程的Action，如果需要增加，额外增加 ----------------- */
    static final int ACTION_UPLOAD_ENTER = 0;
    static final int ACTION_UPLOAD_SCAN_FAILED = 2;
    /**
     * COMPRESS_FAILED and FILE_FAILED share the value 1. Rules are keyed by (state, action), so
     * each one still maps to STATE_UPLOAD_FAILED from its own state.
     */
    static final int ACTION_UPLOAD_COMPRESS_FAILED = 1;
    static final int ACTION_UPLOAD_FILE_FAILED = 1;

    /* ----------------- 流程的State，如果需要增加，额外增加 ----------------- */
    static final int STATE_INIT = 0;            // 初始状态
    static final int STATE_UPLOAD_SCAN = 1;     // 扫描目录
    static final int STATE_UPLOAD_COMPRESS = 2; // 压缩文件
    static final int STATE_UPLOAD_FILE = 3;     // 文件上传
    static final int STATE_UPLOAD_FAILED = 4;   // 上传失败
    static final int STATE_UPLOAD_SUCCESS = 5;  // 上传成功

    /**
     * Row id used by onUploadSuccess and onUploadFailed to delete the row or reset its status.
     */
    long localId;
    List<String> filePaths;
    UploadParams uploadParams;
    String zippedPath;
    OnFinishListener finishListener;

    /**
     * All state transitions run on the main looper, one at a time, whichever thread posts them.
     */
    Handler mainHandler;
    StateMachine stateMachine;

    public LogUploadProcessor() {
        mainHandler = new Handler(Looper.getMainLooper());
        stateMachine = new StateMachine();
        stateMachine.addRule(STATE_INIT, ACTION_UPLOAD_ENTER, STATE_UPLOAD_SCAN);
        stateMachine.addRule(STATE_UPLOAD_SCAN, ACTION_UPLOAD_ENTER, STATE_UPLOAD_COMPRESS);
        // A failed scan (bad date range or no files) leads to SUCCESS, so the row is deleted
        // instead of being retried.
        stateMachine.addRule(STATE_UPLOAD_SCAN, ACTION_UPLOAD_SCAN_FAILED, STATE_UPLOAD_SUCCESS);
        stateMachine.addRule(STATE_UPLOAD_COMPRESS, ACTION_UPLOAD_ENTER, STATE_UPLOAD_FILE);
        stateMachine.addRule(STATE_UPLOAD_COMPRESS, ACTION_UPLOAD_COMPRESS_FAILED, STATE_UPLOAD_FAILED);
        stateMachine.addRule(STATE_UPLOAD_FILE, ACTION_UPLOAD_ENTER, STATE_UPLOAD_SUCCESS);
        stateMachine.addRule(STATE_UPLOAD_FILE, ACTION_UPLOAD_FILE_FAILED, STATE_UPLOAD_FAILED);
    }

    public void startUpload(final long dbId, final OnFinishListener finishListener) {
        // Stored before uploadLog, because the early exits in uploadLog already call
        // finishListener.
        this.finishListener = finishListener;
        uploadLog(dbId);
    }

    public void uploadLog(final long dbId) {
        localId = dbId;

        Logger.i(uploadLogTag, "start upload log, localId: " + dbId);

        FailedScene scene = AppContext.getInstance().getAccount().getFailedSceneStorage().findScene(dbId);
        if (scene == null) {
            // 如果根据ID拿不到数据，让这个日志删掉
            Logger.e(uploadLogTag, "get info for localId: " + dbId);
            onUploadSuccess();
            return;
        }

        // 如果是上一次的任务运行中，这次上传不用做什么
        if (scene.getStatus() == 1) {
            Logger.i(uploadLogTag, "the scene is running, just return, localId: " + dbId);
            // Fails without retry, so the running mark (status 1) is left as it is, but
            // finishListener still fires.
            onUploadFailed(false);
            return;
        }

        // 标识上传开始
        AppContext.getInstance().getAccount().getFailedSceneStorage().setStatus(dbId, 1);

        // 反序列化
        MessagePack converter = new MessagePack();
        // Status 1 is written before decoding, so a later call for this row takes the early exit
        // above. Only onUploadFailed(true) puts it back to 0.
        try {
            uploadParams = converter.read(scene.getData(), UploadParams.class);
        } catch (IOException e) {
            // Data that cannot be decoded is treated as done, so the row is deleted and never
            // retried.
            Logger.e(uploadLogTag, "deserialize failed, " + e.getMessage());
            onUploadSuccess();
            return;
        }

        // 任务如果已经超过一天，则认为无效
        if (System.currentTimeMillis() - uploadParams.createTime > 86400000L) {
            // 86400000 ms is 24 hours. Older requests go through the success path only so that
            // their rows are deleted.
            Logger.i(uploadLogTag, "this upload request is out of day, just ignore it, localId: " + dbId);
            onUploadSuccess();
            return;
        }

        // 根据网络状态，决定是否进入下一步
        final int netState = NetworkUtils.getNetworkState(AppContext.getInstance().getContext());
        Logger.i(uploadLogTag, "netstate: %s, netlevel: %s", netState, uploadParams.netLevel);
        // "wifi" needs netState 2, and "mobile" accepts any netState except 0. Otherwise the job
        // fails with retry, which resets the status to 0.
        if ((uploadParams.netLevel.equals("wifi") &&
                netState == 2) ||
                (uploadParams.netLevel.equals("mobile") &&
                        netState != 0)) {
            startWithParams(uploadParams);
        } else {
            onUploadFailed(true);
        }
    }

    /**
     * A request with any empty field is counted as done and its row is deleted. A valid request
     * resets the machine and starts the scan.
     */
    void startWithParams(final UploadParams params) {
        if (params == null) {
            Logger.e(uploadLogTag, "params is null");
            return;
        }

        if (StringUtils.isEmpty(params.fileKey) ||
                StringUtils.isEmpty(params.fileToken) ||
                StringUtils.isEmpty(params.startDay) ||
                StringUtils.isEmpty(params.validDay)) {
            Logger.e(uploadLogTag, "invalid params fileKey: %s, fileToken: %s, startDay: %s, validDay",
                    StringUtils.nullToEmpty(params.fileKey), StringUtils.nullToEmpty(params.fileToken),
                    StringUtils.nullToEmpty(params.startDay), StringUtils.nullToEmpty(params.validDay));
            onUploadSuccess();
            return;
        }
        else {
            uploadParams = params;
            // Must come before the post, because only STATE_INIT has a rule that moves on ENTER
            // into STATE_UPLOAD_SCAN.
            stateMachine.setState(STATE_INIT);
            postAction(ACTION_UPLOAD_ENTER);
        }
    }

    /**
     * Splits the first eight characters into year, month and day. The month is reduced by one
     * because Calendar months start at 0, so "03" becomes 2. The time of day stays at the current
     * time. Input that is too short, non-numeric or null is caught and returns null.
     */
    Calendar parseDate(String dateStr) {
        Calendar ret = Calendar.getInstance(Locale.CHINA);
        try {
            Logger.d(uploadLogTag, "%s %s %s", dateStr.substring(0, 4), dateStr.substring(4, 6),
                    dateStr.substring(6, 8));
            ret.set(Integer.parseInt(dateStr.substring(0, 4)),
                    Integer.parseInt(dateStr.substring(4, 6)) - 1,
                    Integer.parseInt(dateStr.substring(6, 8)));
        } catch (Exception e) {
            Logger.e(uploadLogTag, "stringToCalendar failed, " + e.getMessage());
            return null;
        }
        return ret;
    }

    static final String uploadLogTag = "UploadLogProcessor";

    /**
     * Posting, rather than calling handleAction directly, keeps transitions from worker threads
     * and upload callbacks in order on the main thread.
     */
    void postAction(final int action) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleAction(action);
            }
        });
    }

    /**
     * A (state, action) pair with no rule is logged and dropped, and the listener is not called.
     * Example: ENTER while in STATE_UPLOAD_SCAN moves to STATE_UPLOAD_COMPRESS and runs
     * compressTask.
     */
    void handleAction(final int action) {
        int oldState = stateMachine.getState();
        if (!stateMachine.hasRule(oldState, action)) {
            Logger.e(uploadLogTag, "don't have rule for oldState:%d, action: %d", oldState, action);
            return;
        }

        stateMachine.doAction(action);
        final int newState = stateMachine.getState();
        Logger.i(uploadLogTag, "oldState: %d, action: %d, newState: %d", oldState, action,
                newState);
        switch (newState) {
            case STATE_UPLOAD_SCAN: {
                TaskRunner.execute(scanFilesTask, "scan_file");
                break;
            }
            case STATE_UPLOAD_COMPRESS: {
                TaskRunner.execute(compressTask, "compress_file");
                break;
            }
            case STATE_UPLOAD_FILE: {
                uploadZipFile();
                break;
            }
            case STATE_UPLOAD_FAILED: {
                onUploadFailed(true);
                break;
            }
            case STATE_UPLOAD_SUCCESS: {
                onUploadSuccess();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs on a TaskRunner thread. Both of its outcomes are posted back, so the state machine is
     * only touched on the main thread.
     */
    Runnable scanFilesTask = new Runnable() {
        @Override
        public void run() {
            Calendar startCalendar = parseDate(uploadParams.startDay);
            int validDays = StringUtils.parseInt(uploadParams.validDay);
            if (startCalendar == null || validDays == 0) {
                Logger.e(uploadLogTag, "invalid params");
                postAction(ACTION_UPLOAD_SCAN_FAILED);
                return;
            }

            // Example: validDay "-3" gives step -1 and count 3, so the loop checks startDay, then
            // one day earlier, then two days earlier.
            final int step = validDays > 0 ? 1 : -1;
            final int count = Math.abs(validDays);
            List<String> fileList = new ArrayList<>();
            for (int i = 0; i < count; ++ i) {
                // Builds logsPath + "/Fu_" + yyyyMMdd + ".xlog". Locale.US keeps the digits ASCII
                // whatever the device locale is.
                String path = String.format(Locale.US, "%s/%s_%04d%02d%02d%s",
                        PathConfig.logsPath, "Fu",
                        startCalendar.get(Calendar.YEAR),
                        startCalendar.get(Calendar.MONTH) + 1,
                        startCalendar.get(Calendar.DAY_OF_MONTH), ".xlog");
                File f = new File(path);
                if (f.exists()) {
                    fileList.add(path);
                    Logger.d(uploadLogTag, "file: " + path);
                }
                // Moves the same Calendar in place, so each pass of the loop formats the next day.
                startCalendar.add(Calendar.DAY_OF_MONTH, step);
            }

            // The agora log and the Reporter file are added whatever the date range, and only if
            // they exist.
            File agoraFile = new File(PathConfig.agoraLogPath);
            if (agoraFile.exists()) {
                fileList.add(PathConfig.agoraLogPath);
            }

            String reporterFile = Reporter.getFile();
            if (reporterFile != null) {
                File f = new File(reporterFile);
                if (f.exists()) {
                    fileList.add(reporterFile);
                }
            }

            if (fileList.size() == 0) {
                Logger.d(uploadLogTag, "no file to upload");
                // No files leads to SCAN_FAILED, which the rules map to success, so the row is
                // removed.
                postAction(ACTION_UPLOAD_SCAN_FAILED);
            } else {
                // filePaths is set before ENTER is posted, because compressTask reads it in the
                // next state.
                filePaths = fileList;
                postAction(ACTION_UPLOAD_ENTER);
            }

        }
    };

    Runnable compressTask = new Runnable() {
        @Override
        public void run() {
            if (filePaths == null) {
                postAction(ACTION_UPLOAD_COMPRESS_FAILED);
            } else {
                // The zip name is the base64 of "logupload" plus the current millis, under
                // PathConfig.tmpPath.
                String path = PathConfig.tmpPath + "/" + CharUtils.base64Encode("logupload" + System.currentTimeMillis());
                if (FileUtil.zipFiles(filePaths.toArray(new String[filePaths.size()]), path)) {
                    // zippedPath is set only after zipping succeeds, so deleteZipFile does nothing
                    // for jobs that fail earlier.
                    zippedPath = path;
                    postAction(ACTION_UPLOAD_ENTER);
                } else {
                    postAction(ACTION_UPLOAD_COMPRESS_FAILED);
                }
            }
        }
    };

    /**
     * Hands the zip to UploadManager with the request's fileKey and fileToken. The outcome comes
     * back through uploadCallback.
     */
    void uploadZipFile() {
        UploadManager manager = UploadManager.getInstance();
        manager.upload(0, zippedPath, uploadParams.fileKey, uploadParams.fileToken,
                null, uploadCallback, null);
    }

    UploadListener uploadCallback = new UploadListener() {
        @Override
        public void onUploadSuccess(String s) {
            postAction(ACTION_UPLOAD_ENTER);
        }

        // Writes a line to the debug recorder, then takes the same success path, which posts ENTER
        // and moves the state to STATE_UPLOAD_SUCCESS.
        @Override
        public void onUploadProgress(String s) {
            String info = String.format("[%s] upload log token overdue, fileSvrPath:%s",
                    CommonUtils.formatDateTime(System.currentTimeMillis() / 1000L), s);
            AppContext.getInstance().getDebugRecorder().record(info);
            onUploadSuccess(s);
        }

        @Override
        public void onUploadFailure(String s) {
            String info = String.format("[%s] upload log failed, fileSvrPath:%s",
                    CommonUtils.formatDateTime(System.currentTimeMillis() / 1000L), s);
            AppContext.getInstance().getDebugRecorder().record(info);
            // Moves STATE_UPLOAD_FILE to STATE_UPLOAD_FAILED, which calls onUploadFailed(true).
            postAction(ACTION_UPLOAD_FILE_FAILED);
        }
    };

    /**
     * needRetry true puts the row's status back to 0 so it can run again. false leaves the status
     * as it is, which is used when the row is already running.
     */
    void onUploadFailed(final boolean needRetry) {
        Logger.i(uploadLogTag, "upload failed, localId: " + localId);
        deleteZipFile();
        if (finishListener != null)
            finishListener.onFinish();
        if (needRetry)
            AppContext.getInstance().getAccount().getFailedSceneStorage().setStatus(localId, 0);
    }

    /**
     * Deletes the row, so the request is never run again, whether it was uploaded or dropped as
     * invalid.
     */
    void onUploadSuccess() {
        Logger.i(uploadLogTag, "upload success, localId: " + localId);
        deleteZipFile();
        AppContext.getInstance().getAccount().getFailedSceneStorage().deleteScene(localId);
        if (finishListener != null)
            finishListener.onFinish();
    }

    void deleteZipFile() {
        // zippedPath stays null until compressTask succeeds, so jobs that end earlier skip the
        // file delete.
        if (StringUtils.isEmpty(zippedPath))
            return;
        File f = new File(zippedPath);
        if (!f.delete())
            Logger.e(uploadLogTag, "delete file failed, " + zippedPath);
    }
}

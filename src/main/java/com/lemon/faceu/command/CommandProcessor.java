/*
 * Turns text that starts with a "//" command word into a debug or maintenance action: showing
 * version or error text, storing a device string, uploading logs, copying device info or ANR
 * traces, and switching debug mode or display settings. Each command is matched as a prefix, so
 * anything after the command word is ignored except for "//setdeviceinfo" and "//uploadlog", which
 * parse the rest. Debug mode is written to config storage and then applied in memory, and
 * restoreDebugMode applies it again from the stored value. A manual log upload first asks for a
 * file token and then, in the callback, queues a serialized task with LogUploadProcessor.
 */
package com.lemon.faceu.command;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.download.HttpSceneReqFileToken;
import com.lemon.faceu.common.upgrade.BuildInfo;
import com.lemon.faceu.logupload.LogUploadProcessor;
import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.sdk.c.DeviceUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommandProcessor {

    /**
     * Checks the commands in turn with startsWith and runs the first match, returning false when
     * none matches. No command word is a prefix of another, so their order does not change which
     * one runs. Extra text such as "//version2" still counts as "//version".
     */
    public static boolean dispatchCommand(Context context, String content) {
        boolean handled = true;
        if (content.startsWith("//version")) {
            showVersion(context);
        } else if (content.startsWith("//setdeviceinfo")) {
            // The argument is whatever follows the command word, trimmed, so "//setdeviceinfo  abc
            // " passes "abc". Text with nothing after the command word passes an empty string,
            // which clears the stored value.
            setDeviceInfo(context, content.substring("//setdeviceinfo".length()).trim());
        } else if (content.startsWith("//uploadlog")) {
            // The whole content is passed on, because uploadLog removes the prefix itself to read
            // the sequence number.
            uploadLog(content);
        } else if (content.startsWith("//getfingerprint")) {
            copyDeviceInfo(context);
        } else if (content.startsWith("//showerrorlog")) {
            showErrorLog(context);
        } else if (content.startsWith("//showdirection")) {
            setDirectionVisible(context, true);
        } else if (content.startsWith("//hidedirection")) {
            setDirectionVisible(context, false);
        } else if (content.startsWith("//enableforcehighphone")) {
            // Only the account setting is written here, and no flush follows. The enable and
            // disable commands differ only in the value, 1 or 0.
            AppContext.getInstance().getAccount().getSettings().setInt(100, 1);
            Toast.makeText(context, "已设置，请重新打开摄像头！", Toast.LENGTH_LONG).show();
        } else if (content.startsWith("//disableforcehighphone")) {
            AppContext.getInstance().getAccount().getSettings().setInt(100, 0);
            Toast.makeText(context, "已设置，请重新打开摄像头！", Toast.LENGTH_LONG).show();
        } else if (content.startsWith("//copyanr")) {
            copyAnr();
        } else if (content.startsWith("//goindebugmode")) {
            enterDebugMode();
        } else if (content.startsWith("//gooutdebugmode")) {
            exitDebugMode();
        } else {
            // Unmatched text runs nothing, and returning false lets the caller tell that no
            // command was handled.
            handled = false;
        }
        return handled;
    }

    /**
     * Stores 1 or 0 in account setting 95, flushes config storage, and then confirms with the
     * saved-device toast.
     */
    private static void setDirectionVisible(Context context, boolean gridVisible) {
        AppContext.getInstance().getAccount().getSettings().setInt(95, gridVisible ? 1 : 0);
        AppContext.getInstance().getConfigStorage().flush();
        Toast.makeText(context, context.getString(R.string.str_device_saved), Toast.LENGTH_LONG).show();
    }

    /**
     * Restores debug mode only when the stored value is exactly 1. A value of 0, or any other
     * value, leaves the current log level and DebugConfig flags as they are.
     */
    public static void restoreDebugMode() {
        // key 22 holds the persisted debug mode flag
        int debug = AppContext.getInstance().getConfigStorage().getInt(22, 0);
        if (debug == 1) {
            setDebugEnabled(true);
            Logger.i("CommandProcessor", "enter into debug mode");
        }
    }

    /**
     * Stores the flag before applying it, so that a later restoreDebugMode turns debug mode back
     * on.
     */
    static void enterDebugMode() {
        AppContext.getInstance().getConfigStorage().setInt(22, 1);
        setDebugEnabled(true);
    }

    /**
     * Changes in-memory state only: the log level becomes verbose or info, and both DebugConfig
     * flags follow the argument together. Nothing is persisted here.
     */
    static void setDebugEnabled(boolean enabled) {
        if (enabled) {
            Logger.setLogLevel(Logger.LEVEL_VERBOSE);
        } else {
            Logger.setLogLevel(Logger.LEVEL_INFO);
        }

        DebugConfig.DEBUG = enabled;
        DebugConfig.PROFILE = enabled;
    }

    /**
     * Clears the stored flag to 0, so that restoreDebugMode will no longer turn debug mode on, and
     * then switches logging back to info.
     */
    static void exitDebugMode() {
        AppContext.getInstance().getConfigStorage().setInt(22, 0);
        setDebugEnabled(false);
    }

    /////////////////////////////////////////////////////
    // copy anr traces to a folder and zip it.
    static void copyAnr() {

        // just(1) only triggers the chain. zipAnrTraces runs on the io scheduler, and its Boolean
        // result is delivered on the Android main thread, where the Toast is shown.
        io.reactivex.Observable
                .just(1)
                .map((io.reactivex.functions.Function) integer -> zipAnrTraces())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer) b -> {
                    // The lambdas use raw RxJava types, so the result has to be cast back to the
                    // Boolean that zipAnrTraces returned.
                    if ((Boolean) b) {
                        Toast.makeText(AppContext.getInstance().getContext(), "已复制anr！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(AppContext.getInstance().getContext(), "复制出错！", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Copies a file only if the source exists, and records the destination path only after the
     * copy succeeds. An IOException is logged and swallowed, so the remaining trace files are
     * still tried.
     */
    static void copyAnrFile(List<String> copiedList, File sourceFile, File destFile) {
        if (sourceFile.exists()) {
            try {
                FileUtil.copyFile(sourceFile, destFile);
                copiedList.add(destFile.getAbsolutePath());
            } catch (IOException e) {
                Logger.e("CommandProcessor", "copy anr file failed");
            }
        }
    }

    /**
     * Tries up to ten candidates from /data/anr: traces.txt and traces_1.txt through traces_9.txt.
     * Each one is copied into the volatile cache directory and then zipped into anr.zip under the
     * logs path.
     */
    static boolean zipAnrTraces() {
        List<String> copiedList = new ArrayList<>();

        copyAnrFile(copiedList, new File("/data/anr", "traces.txt"), new File(PathConfig.volatileCachePath, "traces.txt"));
        // The loop runs for i from 1 to 9, so the unnumbered traces.txt above makes ten names in
        // total.
        for (int i = 1; i < 10; ++i) {
            final String traceName = "traces_" + i + ".txt";
            copyAnrFile(copiedList, new File("/data/anr", traceName), new File(PathConfig.volatileCachePath, traceName));
        }

        // If no file was copied, the method returns false without creating a zip. Otherwise it
        // returns the result of zipFiles.
        if (copiedList.isEmpty()) {
            return false;
        } else {
            // zipFiles takes a String array, so the list is first copied into an array of the same
            // size.
            String[] paths = new String[copiedList.size()];
            copiedList.toArray(paths);

            String zipFileName = FileUtil.joinPath(PathConfig.logsPath, "anr.zip");

            return FileUtil.zipFiles(paths, zipFileName);
        }
    }

    /////////////////////////////////////////////////////
    // show error log
    static void showErrorLog(Context context) {
        // Opens the error log text from the debug recorder in the same text screen that
        // showVersion uses.
        String errorLog = AppContext.getInstance().getDebugRecorder().getErrorLog();
        showText(context, errorLog);
    }

    /////////////////////////////////////////////////////
    // copy device info
    static void copyDeviceInfo(Context context) {
        StringBuilder builder = new StringBuilder();
        // Builds five lines, each in the form "name: value": manufacturer, model, release,
        // incremental build and display ID.
        builder.append("manufacture: ").append(Build.MANUFACTURER).append("\nmodel: ").append(Build.MODEL)
                .append("\nversion_release: ").append(Build.VERSION.RELEASE).append("\nversion_incremental: ").append(Build.VERSION.INCREMENTAL)
                .append("\ndisplay: ").append(Build.DISPLAY).append("\n");

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData value = ClipData.newPlainText("value", builder.toString());

        // Puts the text on the primary clip, under the label "value", and then confirms with a
        // toast.
        clipboard.setPrimaryClip(value);

        Toast.makeText(context, "内容已复制粘贴板！", Toast.LENGTH_LONG).show();
    }

    /////////////////////////////////////////////////////
    // manual upload log
    static void uploadLog(String content) {
        // For "//uploadlog 7" this gives "7", and then seq 7. The number ends up as the validDay
        // field of the upload params.
        String strSeq = content.substring("//uploadlog".length()).trim();
        int seq = StringUtils.parseInt(strSeq, 1);
        new ManualLogCallback(seq).start();
    }

    /////////////////////////////////////////////////////
    // show version
    static void showVersion(Context context) {
        StringBuilder builder = new StringBuilder();
        String versionName = "";

        try {
            // If the package lookup fails, versionName stays an empty string, so the "[verN  ]"
            // line is still printed, with no value.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        builder.append(BuildInfo.info());
        // Prints the version code as eight zero-padded hex digits, so 305 becomes "0x00000131".
        builder.append("[ver   ] ").append(String.format("0x%08x", PathConfig.versionCode)).append("\n");
        builder.append("[ch    ] ").append(PathConfig.CHANNEL).append("\n");
        builder.append("[verN  ] ").append(versionName).append("\n");

        showText(context, builder.toString());
    }

    static void setDeviceInfo(Context context, String param) {
        // An empty parameter stores null under config key 1 instead of an empty string. Either way
        // the storage is flushed before the toast.
        if (StringUtils.isEmpty(param)) {
            AppContext.getInstance().getConfigStorage().setString(1, null);
        } else {
            AppContext.getInstance().getConfigStorage().setString(1, param);
        }
        AppContext.getInstance().getConfigStorage().flush();
        Toast.makeText(context, context.getString(R.string.str_device_saved), Toast.LENGTH_LONG).show();
    }

    static void showText(Context context, String text) {
        // Passes the text to SimpleTextActivity under the extra key "text".
        Intent intent = new Intent(context, SimpleTextActivity.class);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    ///////////////////////////////////////////////////
    // send manual log
    static class ManualLogCallback implements HttpSceneReqFileToken.TokenCallback {

        /**
         * Holds the sequence from the command. It defaults to 1, but the constructor always sets
         * it.
         */
        int logSeq = 1;
        public ManualLogCallback(int seq) {
            this.logSeq = seq;
        }

        /**
         * Asks for a file token for the "manuallog" scene and registers this object to receive the
         * result in onResult.
         */
        public void start() {
            HttpSceneReqFileToken sceneReqFileToken = new HttpSceneReqFileToken("manuallog", this);
            sceneReqFileToken.start();
        }

        /**
         * On success, builds the upload params from the returned key and token, serializes them
         * with MessagePack, stores them as a failed scene, and starts uploading that task. If
         * serialization fails, data stays null, and nothing is queued and no toast is shown.
         */
        @Override
        public void onResult(boolean success, String fileKey, String fileToken) {
            Context context = AppContext.getInstance().getContext();

            if (success) {
                LogUploadProcessor.UploadParams param = new LogUploadProcessor.UploadParams();
                param.createTime = System.currentTimeMillis();
                param.fileKey = fileKey;
                param.fileToken = fileToken;
                param.startDay = DeviceUtils.getCurrentDay();
                param.validDay = String.valueOf(logSeq);
                // The network level is always sent as "mobile", whatever the actual connection.
                param.netLevel = "mobile";

                byte[] data = null;
                try {
                    data = new org.msgpack.MessagePack().write(param);
                } catch (IOException e) {
                    Logger.e("CommandProcessor", "serialize failed, " + e.getMessage());
                }

                if (null != data) {
                    // The row ID returned by insertScene becomes the task ID that
                    // LogUploadProcessor uploads.
                    long taskId = AppContext.getInstance().getAccount().getFailedSceneStorage().insertScene(1, data, 0);
                    LogUploadProcessor processor = new LogUploadProcessor();
                    processor.uploadLog(taskId);
                    Toast.makeText(context, context.getString(R.string.str_manual_log_success), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, context.getString(R.string.str_manual_log_failed), Toast.LENGTH_LONG).show();
            }
        }
    }
}

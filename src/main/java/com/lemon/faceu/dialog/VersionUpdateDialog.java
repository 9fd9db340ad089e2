/*
 * Presents an app-update prompt whose buttons depend on the persisted download status loaded from
 * VersionUpdateManager. Status 0 offers a download, 1 shows an in-progress state that closes
 * itself, and 3 offers install when the APK file is present. The update handler deletes any old
 * file, saves status 1 and starts a download. Its DownloadCallback drives notifications and saves
 * status 3 on success or 0 on failure. The APK's package name and signatures are checked against
 * the running app's both after download and before install, and a mismatched file is deleted.
 */
package com.lemon.faceu.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.download2.DownloadListener;
import com.lemon.faceu.common.download2.DownloadManager;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.data.VersionInfo;
import com.lemon.faceu.data.VersionUpdateManager;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.settings.SettingActivity;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class VersionUpdateDialog {
    Context mContext;
    Dialog dialog;
    RelativeLayout contentView;
    TextView titleText;
    ImageView dividerImage;
    TextView contentText;

    Button cancelButton;
    Button okButton;

    /**
     * Source of the APK and the key for every download notification; the file name in apkPath is
     * derived from it.
     */
    String downloadUrl;
    /**
     * Computed once in the constructor; every handler and the download callback read or delete
     * this same path.
     */
    String apkPath;

    Activity activity;
    /**
     * Bound to the main looper; the delayed auto-hide and every DownloadCallback update are posted
     * through it.
     */
    Handler mainHandler;

    /**
     * Persisted record whose download status selects the buttons and is rewritten by the handlers
     * and the callback.
     */
    VersionInfo updateInfo;

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            Map<String, String> map = new HashMap<String, String>();
            map.put("action", "cancel");
            StatisticsManager.peekInstance().reportTo("check_update", map, 1, new ReportType[0]);
            hide();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            Map<String, String> map = new HashMap<String, String>();
            map.put("action", "update");
            StatisticsManager.peekInstance().reportTo("check_update", map, 1, new ReportType[0]);

            // A leftover file at the target path is removed before the download writes there.
            File apkFile = new File(apkPath);
            if (apkFile.exists()) {
                FileUtil.deleteFile(apkFile);
            }
            AppContext.getInstance().getNotifyManager().postDownloadStartNotification(downloadUrl, null);
            // Status 1 is saved before the download starts, so a dialog constructed while it runs
            // takes the in-progress branch.
            updateInfo.setDownloadStatus(1);
            VersionUpdateManager.saveVersionInfo(updateInfo);
            DownloadManager.getInstance().download(downloadUrl, apkPath, new DownloadCallback());
            // The dialog closes at once; progress and the outcome show up only as notifications
            // from DownloadCallback.
            hide();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            // Installs only when the archive matches this app. Otherwise the file is deleted and
            // status reset to 0, so the next dialog offers a fresh download.
            if (hasSameSignature(apkPath)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                // Hands the file to the system installer through ACTION_VIEW with the APK MIME
                // type; the dialog stays open in this branch.
                activity.startActivity(intent);
            } else {
                FileUtil.deleteFile(new File(apkPath));
                updateInfo.setDownloadStatus(0);
                VersionUpdateManager.saveVersionInfo(updateInfo);
                hide();
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Returns true only when the archive parses, carries at least one signature, declares this
     * app's package name, and has a signature set equal to the installed app's. Because sets are
     * compared, order and duplicates are ignored: installed {A, B} matches archive {B, A}, but
     * archive {A} alone does not. A NameNotFoundException also yields false.
     */
    private boolean hasSameSignature(String path) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || !mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            Set<Signature> expected = new HashSet<Signature>(Arrays.asList(installed.signatures));
            Set<Signature> actual = new HashSet<Signature>(Arrays.asList(archive.signatures));
            return expected.equals(actual);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public VersionUpdateDialog(Activity activity, Context mContext, String title, String description, String downloadUrl) {
        this.mContext = mContext;
        this.activity = activity;
        mainHandler = new Handler(Looper.getMainLooper());
        contentView = (RelativeLayout) LayoutInflater.from(this.mContext).inflate(R.layout.dialog_version_update, null, false);
        titleText = (TextView) contentView.findViewById(R.id.tv_dialog_version_update_title);
        dividerImage = (ImageView) contentView.findViewById(R.id.iv_dialog_version_update_divider);
        contentText = (TextView) contentView.findViewById(R.id.tv_dialog_version_update_content);
        cancelButton = (Button) contentView.findViewById(R.id.btn_dialog_version_update_cancel);
        okButton = (Button) contentView.findViewById(R.id.btn_dialog_version_update_ok);

        titleText.setText(title);
        contentText.setText(description);

        this.downloadUrl = downloadUrl;
        cancelButton.setOnClickListener(cancelClickListener);
        // The file name is derived from downloadUrl, and case 3 below checks for that same path.
        String fileName = FileUtil.hashFileName(this.downloadUrl);
        // Prefers the public Downloads directory and falls back to PathConfig.downloadPath when
        // that folder does not exist.
        File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloadFolder.exists()) {
            apkPath = downloadFolder.getAbsolutePath() + "/" + fileName + ".apk";
        } else {
            apkPath = PathConfig.downloadPath + "/" + fileName + ".apk";
        }
        File apkFile = new File(apkPath);

        updateInfo = VersionUpdateManager.loadVersionInfo();
        // Any status other than 0, 1 or 3 leaves the button texts from the layout and sets no ok
        // listener.
        switch (updateInfo.getDownloadStatus()) {
            case 0:
                okButton.setText("立即更新");
                cancelButton.setText("算了");
                okButton.setOnClickListener(updateClickListener);
                break;
            case 1:
                okButton.setText("更新中");
                cancelButton.setText("返回");
                okButton.setClickable(false);
                okButton.setOnClickListener(null);
                // The 3000 ms timer starts at construction, not at show(). If the dialog was never
                // shown by then, hide() does nothing.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, 3000);
                break;
            case 3:
                // Status 3 with the file missing falls back to offering a new download.
                if (apkFile.exists()) {
                    okButton.setText("安装");
                    cancelButton.setText("算了");
                    okButton.setOnClickListener(installClickListener);
                } else {
                    okButton.setText("立即更新");
                    cancelButton.setText("算了");
                    okButton.setOnClickListener(updateClickListener);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds a new AlertDialog on each call. setContentView runs after show(), once the
     * AlertDialog has set up its own layout, so the custom view replaces it.
     */
    public void show() {
        dialog = new AlertDialog.Builder(mContext, R.style.DialogStyle).create();
        dialog.show();
        dialog.setContentView(contentView);
    }

    /**
     * Does nothing before the first show(). It is used by the buttons and by the status-1 timer.
     */
    public void hide() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Receives DownloadManager events for one download and forwards them to notifications and the
     * saved status through mainHandler.
     */
    class DownloadCallback implements DownloadListener {
        /**
         * Last percentage pushed to the notification. It is written only inside runnables posted
         * to the main thread.
         */
        int lastProgress = 0;

        @Override
        public void onSuccess(final String path, final String content) {
            // Checks the file at apkPath before accepting it. A mismatch deletes the file and
            // takes the failure path, which resets status to 0.
            if (!hasSameSignature(apkPath)) {
                FileUtil.deleteFile(new File(apkPath));
                onFailure("apk signature mismatch");
                return;
            }
            // 保存好数据，再更新进度条
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateInfo.setDownloadStatus(3);
                    VersionUpdateManager.saveVersionInfo(updateInfo);
                    AppContext.getInstance().getNotifyManager().updateDownloadProgressNotification(downloadUrl, 100, null);
                    AppContext.getInstance().getNotifyManager().postDownloadFinishNotification(activity, true, downloadUrl, null);
                }
            });
        }

        @Override
        public void onProgress(float percent) {
            // percent is treated as a fraction from 0 to 1: 0.457 becomes 45.
            final int progress = (int) (percent * 100);
            // Throttles notification updates with a random step of 1 to 3 points. With
            // lastProgress 40 and delta 3, progress 42 is skipped and 43 is posted.
            int delta = new Random().nextInt(3) + 1;
            if (progress - lastProgress >= delta) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.getInstance().getNotifyManager().updateDownloadProgressNotification(downloadUrl, progress, null);
                        lastProgress = progress;
                    }
                });
            }
        }

        @Override
        public void onFailure(String reason) {
            // Resets status to 0 so the next dialog offers the download again. The failure
            // notification carries a PendingIntent that opens SettingActivity.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateInfo.setDownloadStatus(0);
                    VersionUpdateManager.saveVersionInfo(updateInfo);
                    Intent intent = new Intent(AppContext.getInstance().getContext(), SettingActivity.class);
                    PendingIntent pi = PendingIntent.getActivity(AppContext.getInstance().getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AppContext.getInstance().getNotifyManager().postDownloadFinishNotification(activity, false, downloadUrl, pi);
                }
            });
        }
    }
}

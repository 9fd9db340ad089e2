/*
 * Zips the log files off the main thread and hands the zip to a share intent aimed at the package
 * that QqLogShareHelper checks, showing status text while it works. onContentCreated first checks
 * that the package is installed, and shows a dialog if it is not. Otherwise it builds a
 * timestamped zip path, starts a LogZipper and observes the result on the main thread through the
 * two Consumer fields. A true result starts the share. A false result or an error hides the
 * zipping view and shows a failure dialog. Closing either dialog finishes the fragment through
 * onFragmentResult.
 */
package com.lemon.faceu.logupload;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceuoversea.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * 发送日志Fragment
 */

public class LogSharerFragment extends FullScreenFragment {
    ViewGroup zippingView;
    TextView sendStateText;
    boolean qqInstalled = false;
    /**
     * Set in onContentCreated before zipping starts, and read again by zipDoneObserver, so the
     * zipper and the share intent use the same file.
     */
    String logZipPath;

    /**
     * Read once when the class is initialised, so later changes to PathConfig.volatileCachePath
     * are not seen here.
     */
    static final String logDirectory = PathConfig.volatileCachePath;

    /**
     * Runs on the main thread because of observeOn, and receives the boolean from
     * LogZipper.compressLogs.
     */
    Consumer<Boolean> zipDoneObserver = new Consumer<Boolean>() {
        @Override
        public void accept(Boolean aBoolean) throws Exception {
            onZipResult(aBoolean);
        }

        void onZipResult(final Boolean result) {
            if (result) {
                sendStateText.setText("日志分享中...");
                setBackEnabled(false);
                // The view updates happen first, but starting an activity is skipped once the
                // fragment is detached, since Fragment.startActivity throws when not attached.
                if (isAdded()) {
                    Intent intent = QqLogShareHelper.createShareLogIntent(logZipPath);
                    startActivity(intent);
                }
            } else {
                if (isAdded()) {
                    onZipFailed();
                }
            }
        }
    };

    Consumer<Throwable> zipErrorObserver = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            onZipError(throwable);
        }

        // An error takes the same path as a false result, also only while attached.
        void onZipError(final Throwable throwable) {
            if (isAdded()) {
                onZipFailed();
            }
        }
    };

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_log_sharer;
    }

    @Override
    protected void onContentCreated(View view, Bundle savedInstanceState) {
        // Must run before the check below, because qqInstalled starts false and would otherwise
        // always lead to the install dialog.
        initData();
        if (!qqInstalled) {
            showInstallQqDialog();
        } else {
            zippingView = (ViewGroup) view.findViewById(R.id.vg_log_zipping);
            setZippingVisible(true);
            sendStateText = (TextView) view.findViewById(R.id.txt_logs_send_state);
            // The path is computed once and kept in logZipPath so that zipDoneObserver shares the
            // exact file the zipper writes.
            logZipPath = getLogZipPath();
            final LogZipper zipper = new LogZipper(logZipPath);

            sendStateText.setText("正在压缩日志文件...");
            // compressLogsAsync already subscribes on the io scheduler. observeOn moves both
            // callbacks to the main thread, where they touch views.
            zipper.compressLogsAsync()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(zipDoneObserver, zipErrorObserver);
        }
    }

    void setZippingVisible(final boolean visible) {
        zippingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void onZipFailed() {
        setZippingVisible(false);
        showZipFailedDialog();
    }

    void initData() {
        qqInstalled = QqLogShareHelper.isQqInstalled();
    }

    /**
     * Gives logDirectory + "/flog_" + the name from FileUtil.createTimestampFileName() + ".zip",
     * so each run writes a new file.
     */
    String getLogZipPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(logDirectory);
        sb.append("/flog_");
        sb.append(FileUtil.createTimestampFileName());
        sb.append(".zip");
        return sb.toString();
    }

    void showInstallQqDialog() {
        AlertDialogParams params = new AlertDialogParams();
        params.setContent("请先安装QQ");
        params.setPositiveText(getString(R.string.str_ok));
        // Request code 1 is matched in onFragmentResult, so dismissing this dialog closes the
        // fragment.
        startFragmentForResult(1, params);
    }

    void showZipFailedDialog() {
        AlertDialogParams params = new AlertDialogParams();
        params.setContent("压缩日志失败，清稍后再试");
        params.setPositiveText(getString(R.string.str_ok));
        // Request code 2 is also matched in onFragmentResult, so the failure dialog ends the
        // fragment as well.
        startFragmentForResult(2, params);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle args, Bundle resultData) {
        super.onFragmentResult(requestCode, resultCode, args, resultData);
        // Codes 1 and 2 are the two dialogs above. Code 10 finishes the fragment too.
        if (requestCode == 1 || requestCode == 2 || requestCode == 10) {
            finish();
        }
    }
}

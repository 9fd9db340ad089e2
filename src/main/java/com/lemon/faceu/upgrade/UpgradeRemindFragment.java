/*
 * Shows an upgrade prompt built from a JSON upgrade argument and lets the user cancel, opt out of
 * later prompts, or upgrade. For forced or no-tips prompts it downloads and installs the APK
 * itself. initArguments runs from onContentCreated, parses the argument into upgradeInfo and sets
 * forceUpdate and showNoTips, and these two flags decide the later branches. The upgrade button
 * either returns the APK path and md5 to the caller as a result, or registers this fragment as the
 * UpgradeManager callback and downloads or installs. onProgress and onFinished then update the
 * shared progress field and the download views through mainHandler.
 */
package com.lemon.faceu.upgrade;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lemon.faceu.camera.CameraActivity;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.upgrade.UpgradeInfo;
import com.lemon.faceu.common.upgrade.UpgradeManager;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.view.NumberProgressBar;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.io.File;
import java.util.HashMap;

public class UpgradeRemindFragment extends FullScreenFragment implements UpgradeManager.UpgradeCallback {
    private TextView levelText;
    /**
     * The parity of this count mirrors the opt-out checkbox: an odd count means it is selected,
     * and reportClick reads the same parity.
     */
    private int clickCount = 0;
    private UpgradeInfo upgradeInfo = null;
    /**
     * Parsed into upgradeInfo and passed to UpgradeManager.getApkPathFromInfo to find the APK
     * path; a value set through setUpgradeArg is used only when the fragment has no arguments
     * bundle.
     */
    private String upgradeArg = "";
    private RelativeLayout checkboxContainer;
    private Button privateCheckButton;
    private Button cancelButton;
    private Button sureButton;
    /**
     * Taken from UpgradeManager.isForceUpgrade; forced prompts hide the checkbox, download in
     * place, and end the process on cancel.
     */
    private boolean forceUpdate = false;
    /**
     * Bound to the main looper, so work posted through it runs on the UI thread whichever thread
     * calls onProgress or onFinished; it also delays the cancel handling.
     */
    private Handler mainHandler = new Handler(AppContext.getInstance().getContext().getMainLooper());
    /**
     * True when the bundle asks for it, or when the argument came only from setUpgradeArg. It
     * follows the forced download path, but cancel does not kill the process.
     */
    private boolean showNoTips = false;
    private TextView contentText;
    private ScrollView contentScrollView;
    private RelativeLayout downloadContainer;
    private NumberProgressBar progressBar;
    private TextView titleText;
    private TextView errorTipsText;
    private RelativeLayout fragmentContentLayout;
    private TextView downloadTipsText;
    /**
     * Last percentage from onProgress, reapplied to the bar when the upgrade button is pressed
     * while a download is running.
     */
    private int progress = 0;
    /**
     * Optional; when set, it gets the path and md5 instead of this fragment installing the APK
     * directly.
     */
    private InstallListener listener;

    public void setListener(InstallListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before the view is created to have any effect, and only when no arguments
     * bundle is set; that case turns showNoTips on.
     */
    public void setUpgradeArg(String upgradeArg) {
        this.upgradeArg = upgradeArg;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_remind_update_layout;
    }

    @Override
    protected void onContentCreated(View view, Bundle bundle) {
        titleText = (TextView) view.findViewById(R.id.tv_update_title);
        progressBar = (NumberProgressBar) view.findViewById(R.id.update_number_progress_bar);
        downloadContainer = (RelativeLayout) view.findViewById(R.id.rl_download_container);
        levelText = (TextView) view.findViewById(R.id.tv_version_number);
        contentText = (TextView) view.findViewById(R.id.tv_update_content);
        checkboxContainer = (RelativeLayout) view.findViewById(R.id.update_checkbox_container);
        privateCheckButton = (Button) view.findViewById(R.id.btn_check_private);
        cancelButton = (Button) view.findViewById(R.id.btn_update_cancel);
        sureButton = (Button) view.findViewById(R.id.btn_update_sure);
        contentScrollView = (ScrollView) view.findViewById(R.id.rl_update_content_container);
        fragmentContentLayout = (RelativeLayout) view.findViewById(R.id.rl_fragment_update_content);
        errorTipsText = (TextView) view.findViewById(R.id.tv_upgrade_error_tips);
        downloadTipsText = (TextView) view.findViewById(R.id.tv_download_update_tips);
        initArguments();
        cancelButton.setOnClickListener(new View.OnClickListener() { //取消click
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                UpgradeRemindFragment.this.reportClick("cancel");
                // The cancel is reported at once, but handleCancel runs only after 500 ms.
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        handleCancel();
                    }
                }, 500);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        checkboxContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // First click: count 0, so the checkbox is selected; second click: count 1, so it
                // is cleared; and so on.
                if (clickCount % 2 == 0) {
                    privateCheckButton.setSelected(true);
                } else {
                    privateCheckButton.setSelected(false);
                }
                clickCount++;
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {// 升级按钮click
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // The redownload text is set only by updateDownloadState(true) after a failed
                // download. A retry goes ahead only when getNetworkState() is nonzero; it restores
                // the downloading views and continues down the normal path.
                if (TextUtils.equals(sureButton.getText(), getResources().getString(R.string.upgrade_redownload_apk))) {
                    if (DeviceInfo.getNetworkState() == 0) {
                        NBSEventTraceEngine.onClickEventExit();
                        return;
                    }
                    updateDownloadState(false);
                }

                // A download is already running, so the handler reattaches the callback and shows
                // the current progress instead of starting a second download.
                if (UpgradeManager.getDownloading().get()) {
                    UpgradeManager.setCallback(UpgradeRemindFragment.this);
                    // 设置正在下载中的UI
                    showDownloading();
                    progressBar.setProgress(progress);
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }

                sureButton.setTextColor(getResources().getColor(R.color.text_color_sub));
                reportClick("upgrade");
                String info = UpgradeManager.getApkPathFromInfo(upgradeArg);
                // Without an APK path there is nothing to download or install, so the prompt just
                // closes.
                if (TextUtils.isEmpty(info)) {
                    finish();
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                // Forced and no-tips prompts handle the APK here; other prompts hand the path and
                // md5 back to the caller.
                if (forceUpdate || showNoTips) {
                    UpgradeManager.setCallback(UpgradeRemindFragment.this);
                    UpgradeManager.ensureDirectory();
                    File file = new File(info);
                    // A missing file starts a download that onFinished completes; an existing file
                    // goes to the listener or is installed at once.
                    if (!file.exists()) {
                        showDownloading();
                        UpgradeManager.download(upgradeInfo, info, upgradeArg);
                    } else if (listener != null) {
                        listener.onReadyToInstall(info, upgradeInfo.md5);
                    } else {
                        UpgradeManager.installApk(AppContext.getInstance().isAppForeground(), info, upgradeInfo.md5);
                        sureButton.setTextColor(getResources().getColor(R.color.app_color));
                        // A no-tips prompt closes after starting the install, while a forced
                        // prompt stays open.
                        if (showNoTips) {
                            finish();
                        }
                    }
                } else {
                    UpgradeManager.setDialogShowType(5);
                    returnInstallResult(info, upgradeInfo.md5);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    /**
     * do_not_notice_again is sent only for non-forced prompts whose checkbox is visible. It is 1
     * when clickCount is odd (checkbox selected) and 0 otherwise: a count of 3 gives 1, a count of
     * 0 or 2 gives 0.
     */
    private void reportClick(String option) {
        HashMap hashMap = new HashMap();
        hashMap.put("click", option);
        if (!forceUpdate && checkboxContainer.getVisibility() == View.VISIBLE) {
            int count = clickCount;
            hashMap.put("do_not_notice_again", count > 0 ? count % 2 == 0 ? 0 : 1 : 0);
        }
        StatisticsManager.peekInstance().reportObjectTo("click_upgrade_notice_popup_page_option", hashMap, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM});
    }

    /**
     * On a non-forced prompt with the checkbox selected, it records show type 4 and deletes the
     * APK at this argument's path. With the checkbox visible but cleared it records type 5. A
     * forced prompt ends the app process, so it cannot be dismissed and the app kept running.
     */
    private void handleCancel() {
        if (!forceUpdate) {
            if (privateCheckButton.isSelected()) {
                UpgradeManager.setDialogShowType(4);
                FileUtil.deleteRecursive(new File(UpgradeManager.getApkPathFromInfo(upgradeArg)));
            } else if (checkboxContainer != null && checkboxContainer.getVisibility() == View.VISIBLE) {
                UpgradeManager.setDialogShowType(5);
            }
        } else if (forceUpdate) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        finish();
    }


    /**
     * The show event is reported on every call. An argument counts if the bundle holds a non-empty
     * upgrade_arg, or if there is no bundle and setUpgradeArg gave a non-empty value. A null
     * bundle with an empty upgradeArg closes the fragment.
     */
    private void initArguments() {
        StatisticsManager.peekInstance().reportTo("show_upgrade_notice_popup_page", ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM);
        Bundle arguments = getArguments();

        boolean hasArguments = arguments != null && !TextUtils.isEmpty(arguments.getString("upgrade_arg"));
        boolean hasNoArguments = arguments == null && !TextUtils.isEmpty(this.upgradeArg);

        if (hasArguments || hasNoArguments) {
            if (hasArguments) {
                this.upgradeArg = (String) arguments.get("upgrade_arg");
                this.showNoTips = arguments.getBoolean("upgrade_msg_show_no_tips", false);
            } else {
                showNoTips = true;
            }
            this.upgradeInfo = new UpgradeInfo();
            this.upgradeInfo.parseJson(this.upgradeArg);
            this.levelText.setText(getResources().getString(R.string.upgrade_new_version, upgradeInfo.version));
            this.contentText.setText(this.upgradeInfo.content);
            // This is derived from the parsed info, so it must come after parseJson;
            // setUpgradeStatus(1) is recorded only for non-forced prompts.
            this.forceUpdate = UpgradeManager.isForceUpgrade(this.upgradeInfo);
            if (!forceUpdate) {
                UpgradeManager.setUpgradeStatus(1);
            }
            this.titleText.setText(this.upgradeInfo.title);
            // Forced and no-tips prompts hide the checkbox. Both branches
            // return, so only the missing-argument case reaches finish().
            if ((forceUpdate && this.checkboxContainer != null || this.showNoTips) && this.checkboxContainer != null) {
                this.checkboxContainer.setVisibility(View.GONE);
                return;
            }
            return;
        }

        finish();
    }

    /**
     * Guarded by isAdded because getResources needs an attached fragment. It disables the button,
     * hides the description, resizes the content layout to 290 by 200 dp and shows the progress
     * area. The title changes only when the download container exists.
     */
    private void showDownloading() { // 显示下载中的UI
        if (isAdded()) {
            this.sureButton.setClickable(false);
            this.sureButton.setBackground(getResources().getDrawable(R.drawable.upgrade_btn_right_unselector));
            if (this.contentScrollView != null) {
                this.contentScrollView.setVisibility(View.GONE);
            }
            if (this.downloadContainer != null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(290.0f), CommonUtils.dpToPx(200.0f));
                layoutParams.addRule(13);
                this.fragmentContentLayout.setLayoutParams(layoutParams);
                this.titleText.setText("正在下载中！");
                this.sureButton.setTextColor(getResources().getColor(R.color.text_color_sub));
                this.downloadContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onProgress(final float fraction) {
        // The fraction is scaled by 100 and truncated, so 0.456 becomes 45, and both the field and
        // the bar are set on the UI thread.
        this.mainHandler.post(new Runnable() {
            public void run() {
                Logger.d(TAG, "onProgress progress = %.2f ", fraction);
                int percent = (int) (fraction * 100.0f);
                UpgradeRemindFragment.this.progress = percent;
                progressBar.setProgress(percent);
            }
        });
    }

    /**
     * Prompts that are neither forced nor no-tips take no action on success. The listener is used
     * only for no-tips prompts; a forced prompt installs directly even when a listener is set,
     * then re-enables the upgrade button.
     */
    @Override
    public void onFinished(boolean success) { // 下载完成，回调
        if (success) {
            if (forceUpdate || showNoTips) {
                if (showNoTips && listener != null) {
                    listener.onReadyToInstall(UpgradeManager.getApkPathFromInfo(upgradeArg), upgradeInfo.md5);
                } else {
                    Context context = AppContext.getInstance().getContext();
                    String apkPathFromInfo = UpgradeManager.getApkPathFromInfo(upgradeArg);
                    UpgradeManager.installApk(AppContext.getInstance().isAppForeground(), apkPathFromInfo, upgradeInfo.md5);
                    if (this.isAdded()) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                sureButton.setClickable(true);
                                sureButton.setBackground(getResources().getDrawable(R.drawable.upgrade_btn_right_selector));
                                sureButton.setTextColor(getResources().getColor(R.color.app_color));
                            }
                        });
                    }
                }
            }
        } else { // 下载失败
            // Only forced and no-tips prompts switch to the retry view, but the upgrade directory
            // is deleted after every failure.
            if (forceUpdate || showNoTips) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        updateDownloadState(true);
                    }
                });
            }
            FileUtil.deleteRecursiveByPath(PathConfig.upgradePath);
            Logger.d(TAG, "download apk failed!");
        }
    }

    /**
     * Reached only from non-forced, non-no-tips prompts, which leave the install to the caller.
     */
    private void returnInstallResult(String path, String md5) {
        Bundle bundle = new Bundle();
        bundle.putString("upgrade_install_path", path);
        bundle.putString("upgrade_install_md5", md5);
        // The caller reads the path and md5 under these two keys.
        setResultWithData(Activity.RESULT_OK, bundle);
        finish();
    }

    /**
     * failed=true hides the progress bar and tip, shows the error tip, resets progress to 0 and
     * makes the button clickable with the redownload text in app color. failed=false shows the
     * progress views and makes the button unclickable with the download text.
     */
    public void updateDownloadState(boolean failed) {
        if (isAdded()) {
            if (this.progressBar != null) {
                progressBar.setVisibility(failed ? View.GONE : View.VISIBLE);
            }
            if (this.downloadTipsText != null) {
                this.downloadTipsText.setVisibility(failed ? View.GONE : View.VISIBLE);
            }
            if (this.errorTipsText != null) {
                this.errorTipsText.setVisibility(failed ? View.VISIBLE : View.GONE);
            }
            if (this.sureButton != null) {
                this.sureButton.setClickable(failed); // 设置可点击
                int textColor = getResources().getColor(R.color.text_color_sub); // 下载时的按钮文字颜色
                int textRes = R.string.upgrade_download;
                if (failed) {
                    if (this.progressBar != null) {
                        this.progressBar.setProgress(0);
                    }
                    textColor = getResources().getColor(R.color.app_color);
                    textRes = R.string.upgrade_redownload_apk;
                }
                this.sureButton.setTextColor(textColor);
                this.sureButton.setText(textRes);
            }
        }
    }

    /**
     * The key listener is bound again on each resume. A CameraActivity host is asked to delay its
     * camera start by 300.
     */
    @Override
    public void onResume() {
        super.onResume();
        bindKeyListener();
        if (getActivity() instanceof CameraActivity) {
            ((CameraActivity) getActivity()).delayCameraStart(300);
        }
    }

    /**
     * The root view has to be focusable in touch mode and hold focus to receive key events. Keys
     * other than a back press return false, so they are passed on.
     */
    private void bindKeyListener() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Back closes the fragment directly, without the cancel report or handleCancel.
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    UpgradeRemindFragment.this.finish();
                    return true;
                }
            });
        }
    }

    /**
     * Gets the APK path and md5 when the file already exists, and, for no-tips prompts, after a
     * successful download.
     */
    public interface InstallListener {
        void onReadyToInstall(String path, String md5);
    }

    /**
     * Log tag used by the progress and failure messages.
     */
    public static final String TAG = UpgradeRemindFragment.class.getSimpleName();
}

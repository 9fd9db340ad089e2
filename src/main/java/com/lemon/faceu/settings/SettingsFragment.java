/*
 * Hosts the settings preference list as a child fragment and handles the results of dialogs
 * started with startFragmentForResult. Request 1 comes from logout(); when it is confirmed, the
 * code reports a statistics event and sends a force-offline broadcast instead of logging out
 * directly. A result on request 2 starts an HttpSceneEditSexInfo task, cancelling any earlier one,
 * so at most one is held. Its listener writes the new value to the in-memory account, the saved
 * login record and the preference list. onDestroyView cancels whatever task is still pending.
 */
package com.lemon.faceu.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lemon.faceu.common.download.HttpSceneEditSexInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;

public class SettingsFragment extends FullScreenFragment implements SettingsPrefFragment.SettingPrefCallback, FlowManagerFragment.OnConfirmListener {

    SettingsPrefFragment preferenceFragment;

    /**
     * Holds the pending edit task. It is cleared on success and in onDestroyView.
     */
    HttpSceneEditSexInfo sexTask;

    HttpSceneEditSexInfo.EditSexListener sexCallback = new HttpSceneEditSexInfo.EditSexListener() {
        @Override
        public void onResult(boolean success, int newSex) {
            // The in-memory account is updated first. Then the stored login record for the same
            // uid is updated, and the visible summaries are refreshed last.
            if (success) {
                SettingsFragment.this.sexTask = null;

                AppContext.getInstance().getAccount().setSex(newSex);

                // When no stored login exists for the uid, only the in-memory account gets the new
                // value.
                LoginInfo loginInfo = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
                if (loginInfo != null) {
                    loginInfo.setSex(newSex);
                    LoginHelper.saveLoginInfo(loginInfo);
                }

                // The refresh runs only when the preference fragment has been created.
                if (SettingsFragment.this.preferenceFragment != null) {
                    SettingsFragment.this.preferenceFragment.refreshSexSummary();
                    SettingsFragment.this.preferenceFragment.refreshAvatar();
                }
                Logger.i("SettingsFragment", "edit sex success");
            } else {
                Logger.i("SettingsFragment", "edit sex failed");
            }
        }
    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_settings;
    }

    protected boolean hasTitleBar() {
        return true;
    }

    @Override
    protected void onContentCreated(View rootView, Bundle savedInstanceState) {
        this.adjustStatusBarPadding(rootView);

        // commit() schedules the transaction rather than running it at once, so the preference
        // fragment's views may not exist yet when this method returns.
        this.preferenceFragment = new SettingsPrefFragment();
        android.support.v4.app.FragmentTransaction trans = this.getChildFragmentManager().beginTransaction();
        trans.replace(R.id.fl_settings_fragment_preference, this.preferenceFragment);
        trans.commit();

        TitleBar titleBar = (TitleBar) rootView.findViewById(R.id.title_bar);
        // The title bar's back arrow behaves like the system back key by delegating to the
        // activity.
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                SettingsFragment.this.getActivity().onBackPressed();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle fromBundle, Bundle toBundle) {
        int editType;
        // request 1: logout confirmation
        if ((1 == requestCode) && (Activity.RESULT_OK == resultCode)) {
            HashMap<String, String> param = new HashMap();
            param.put("enter_from", "logout_page");
            // The same event is sent to three report targets.
            StatisticsManager.peekInstance().reportTo("show_register_login_page", param, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM});

            Intent broadcast = new Intent();
            broadcast.setAction("com.lemon.faceu.action.force_offline");
            // Logout is requested through this broadcast action. No account state is changed in
            // this fragment.
            getActivity().sendBroadcast(broadcast);
        }

        // request 2: sex selection, 1001 = male, 1002 = female
        if ((2 == requestCode) && (Activity.RESULT_OK == resultCode)) {
            // For request 2 with RESULT_OK, toBundle must be non-null.
            editType = toBundle.getInt("menufragment:result");
            // Values other than 1001 and 1002 start no task.
            switch (editType) {
                case 1001:
                    // The running task is cancelled before the new one replaces it, so only the
                    // latest choice keeps a live request.
                    if (this.sexTask != null) {
                        this.sexTask.cancel();
                    }

                    this.sexTask = new HttpSceneEditSexInfo(1, this.sexCallback);
                    this.sexTask.start();
                    break;
                case 1002:
                    if (this.sexTask != null) {
                        this.sexTask.cancel();
                    }

                    this.sexTask = new HttpSceneEditSexInfo(2, this.sexCallback);
                    this.sexTask.start();
            }
        }
        // Super is always called, including for request codes this method does not handle.
        super.onFragmentResult(requestCode, resultCode, fromBundle, toBundle);
    }

    @Override
    public void onConfirmResult(boolean positive) {
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        // The status bar is shown again each time this fragment becomes visible.
        FuActivity.showStatusBar((FuActivity)getActivity());
    }

    @Override
    protected boolean shouldRegisterTips() {
        return false;
    }

    /**
     * Opens the confirmation dialog. Its answer comes back through onFragmentResult with request
     * code 1 and is acted on only when the result is RESULT_OK.
     */
    @Override
    public void logout() {
        AlertDialogParams params = new AlertDialogParams();
        params.setContent(this.getString(R.string.str_settings_confirm_logout));
        params.setNegativeButton(this.getString(R.string.str_cancel), Boolean.valueOf(false), this.getResources().getColor(R.color.app_text));
        params.setPositiveText(this.getString(R.string.str_ok));
        this.startFragmentForResult(1, params);
    }

    @Override
    public void onDestroyView() {
        // Cancelling here means no task started by this fragment outlives its view.
        if (this.sexTask != null) {
            this.sexTask.cancel();
            this.sexTask = null;
        }

        super.onDestroyView();
    }
}

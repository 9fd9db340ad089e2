/*
 * Shows the settings page by nesting a preference fragment for the list, and handles results from
 * dialogs and menus. When the preference fragment asks to log out, it shows a confirm dialog.
 * Confirming it (request 1) reports an analytics event and broadcasts the force_offline action. A
 * menu result (request 2) starts an HttpSceneEditSexInfo task. That task's listener writes the new
 * value to the in-memory account and the stored login record, then refreshes the preference
 * fragment. The running task is held in sexTask, replaced on each new choice and cancelled when
 * the view is destroyed.
 */
package com.lemon.faceu.settings.overseas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpSceneEditSexInfo;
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

public class OverseasSettingsFragment extends FullScreenFragment implements OverseasSettingsPreferenceFragment.LogoutCallback, FlowManagerFragment.OnConfirmListener {
    OverseasSettingsPreferenceFragment preferenceFragment;
    /**
     * Tracks at most one edit request. Each new menu choice cancels the old one, success clears
     * it, and onDestroyView cancels and clears it.
     */
    HttpSceneEditSexInfo sexTask;
    /**
     * On success the value goes to the live account first, then to the login record loaded by that
     * account's uid. A missing record is skipped rather than created. On failure only a log line
     * is written and the account is left unchanged.
     */
    HttpSceneEditSexInfo.EditSexListener sexListener = new HttpSceneEditSexInfo.EditSexListener() {
        @Override
        public void onResult(boolean success, int sex) {
            if (success) {
                sexTask = null;
                AppContext.getInstance().getAccount().setSex(sex);
                LoginInfo loginInfo = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
                if (null != loginInfo) {
                    loginInfo.setSex(sex);
                    LoginHelper.saveLoginInfo(loginInfo);
                }

                // The child fragment may not exist yet, so refreshing the summary and avatar is
                // guarded.
                if (null != preferenceFragment) {
                    preferenceFragment.refreshSexSummary();
                    preferenceFragment.refreshUserAvatarInfo();
                }
                Logger.i("OverseasSettingsFragment", "edit sex success");
            } else {
                Logger.i("OverseasSettingsFragment", "edit sex failed");
            }
        }
    };

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected void onContentCreated(View view, Bundle savedInstanceState) {
        adjustStatusBarPadding(view);
        // A new preference fragment is made each time the content is created. Using replace swaps
        // out any earlier one in the container instead of layering them.
        preferenceFragment = new OverseasSettingsPreferenceFragment();
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.replace(R.id.fl_settings_fragment_preference, preferenceFragment);
        t.commit();

        TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // The back arrow goes through the activity's normal back handling rather than
                // finishing it directly.
                getActivity().onBackPressed();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_settings;
    }

    @Override
    public void logout() {
        AlertDialogParams logoutAlertParams = new AlertDialogParams();
        logoutAlertParams.setContent(getString(R.string.str_settings_confirm_logout));
        logoutAlertParams.setNegativeButton(getString(R.string.str_cancel), Boolean.FALSE, getResources().getColor(R.color.app_text));
        logoutAlertParams.setPositiveText(getString(R.string.str_ok));

        // Request code 1 ties the dialog's answer to the logout branch of onFragmentResult.
        startFragmentForResult(1, logoutAlertParams);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle args, Bundle returnBundle) {
        // A cancelled dialog does nothing here.
        if (1 == requestCode && resultCode == Activity.RESULT_OK) {
            // Before broadcasting, the event records enter_from as logout_page. This method clears
            // no session data itself; it only sends the force_offline action.
            HashMap<String, String> extraMap = new HashMap<String, String>();
            extraMap.put("enter_from", "logout_page");
            StatisticsManager.peekInstance().reportTo("show_register_login_page", extraMap, new ReportType[] { ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM });
            Intent intent = new Intent();
            intent.setAction("com.lemon.faceu.action.force_offline");
            getActivity().sendBroadcast(intent);
        }

        if (2 == requestCode && Activity.RESULT_OK == resultCode) {
            // The chosen menu id decides the value sent: 1001 sends 1 and 1002 sends 2, and any
            // other id is ignored. For example, picking 1001 ends, on success, with setSex(1) on
            // both the account and the login record.
            switch (returnBundle.getInt("menufragment:result")) {
                case 1001:
                    // Cancelling first keeps sexTask pointing only at the newest request.
                    if (null != sexTask) {
                        sexTask.cancel();
                    }
                    sexTask = new HttpSceneEditSexInfo(1, sexListener);
                    sexTask.start();
                    break;
                case 1002:
                    if (null != sexTask) {
                        sexTask.cancel();
                    }
                    sexTask = new HttpSceneEditSexInfo(2, sexListener);
                    sexTask.start();
                    break;
                default:
                    break;
            }
        }

        // The base class still receives every result, whichever branch ran above.
        super.onFragmentResult(requestCode, resultCode, args, returnBundle);
    }

    /**
     * Confirmation callbacks are not acted on here; the logout confirmation arrives through
     * onFragmentResult instead.
     */
    @Override
    public void onConfirmResult(boolean confirm) {
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();

        FuActivity.showStatusBar((FuActivity) getActivity());
    }

    @Override
    protected boolean shouldRegisterTips() {
        return false;
    }

    @Override
    public void onDestroyView() {
        // Cancelled and dropped before the base teardown, so no edit request stays tracked once
        // the view is gone.
        if (null != sexTask) {
            sexTask.cancel();
            sexTask = null;
        }
        super.onDestroyView();
    }
}

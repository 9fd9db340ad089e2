/*
 * Name editor that keeps the popup open while the request runs. Save shows progress and starts the
 * remark or nickname request, and the popup closes only on success. On failure it hides the
 * progress and shows a network-failure alert, so the user can try again. Requests still pending
 * when the fragment pauses are cancelled.
 */
package com.lemon.faceu.fragment;

import com.lemon.faceu.common.download.HttpSceneEditNickName;
import com.lemon.faceu.common.download.HttpSceneEditRemarkName;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceuoversea.R;

public class EditNameRemoteFragment extends EditNameFragment {

    /**
     * Kept so onPause can cancel them; each Save replaces the reference with the new task.
     */
    HttpSceneEditRemarkName remarkTask = null;
    HttpSceneEditNickName nameTask = null;

    /**
     * Unlike the parent, this neither calls startListener nor finish(); the callbacks decide when
     * the popup closes.
     */
    @Override
    protected void onPositiveClick() {
        KeyboardUtils.hideKeyboardForText(getActivity(), editText);
        showProgress();
        mName = editText.getText().toString();
        if (editType == 0) {
            remarkTask = new HttpSceneEditRemarkName(targetInfo.getUid(), mName, remarkCallback);
            remarkTask.start();
        } else {
            ContactsInfo info = AppContext.getInstance().getAccount().getContactStorage().getContact(targetInfo.getUid());
            info.setNickname(mName);
            nameTask = new HttpSceneEditNickName(info, nameCallback);
            nameTask.start();
        }
    }

    @Override
    public void onPause() {
        if (null != remarkTask) {
            remarkTask.cancel();
        }
        if (null != nameTask) {
            nameTask.cancel();
        }

        super.onPause();
    }

    /**
     * These callbacks hide the parent's fields of the same names. The onPositiveClick above uses
     * these, so editListener is never notified on this path.
     */
    HttpSceneEditNickName.EditNickNameCallback nameCallback = new HttpSceneEditNickName.EditNickNameCallback() {
        @Override
        public void onEditNickNameResult(boolean success) {
            if (success) {
                targetInfo.setNickname(mName);
                AppContext.getInstance().getAccount().getContactStorage().updateContact(targetInfo);
                LoginInfo info = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
                if (info != null) {
                    info.setNickname(mName);
                    LoginHelper.saveLoginInfo(info);
                }
                finish();
            } else {
                // getContext() is null once the fragment is detached; the progress is then left as
                // is and no alert is shown.
                if (getContext() != null) {
                    hideProgress();
                    AlertDialogParams dialogParams = new AlertDialogParams();
                    dialogParams.setContent(AppContext.getInstance().getContext().getString(R.string.str_network_failed));
                    dialogParams.setPositiveText(getString(R.string.str_ok));
                    startFragmentForResult(0, dialogParams.toProvider());
                }
            }
        }
    };

    /**
     * Same flow as nameCallback, for remark names: success updates targetInfo and contact storage
     * and closes; failure shows the alert while still attached.
     */
    HttpSceneEditRemarkName.EditRemarkNameListener remarkCallback = new HttpSceneEditRemarkName.EditRemarkNameListener() {
        @Override
        public void onResult(boolean success) {
            if (success) {
                targetInfo.setRemarkName(mName);
                AppContext.getInstance().getAccount().getContactStorage().updateContact(targetInfo);
                finish();
            } else {
                if (getContext() != null) {
                    hideProgress();
                    AlertDialogParams dialogParams = new AlertDialogParams();
                    dialogParams.setContent(AppContext.getInstance().getContext().getString(R.string.str_network_failed));
                    dialogParams.setPositiveText(getString(R.string.str_ok));
                    startFragmentForResult(0, dialogParams.toProvider());
                }
            }
        }
    };

}

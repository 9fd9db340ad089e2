/*
 * Lets the user change their Faceu ID in a popup with Cancel and Save buttons. A text watcher
 * checks every edit, shows inline tips and switches Save on or off. Save, or a keyboard action,
 * stores the text in faceuId and opens a confirmation prompt with request code 1000. Only an OK
 * answer to that prompt starts the HTTP request. On success the callback writes the new ID to
 * local storage, publishes a ChangeFaceidEvent and closes; on failure it reports the problem and
 * keeps the popup open.
 */
package com.lemon.faceu.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lemon.faceu.common.download.HttpSceneEditFaceid;
import com.lemon.faceu.common.events.ChangeFaceidEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CharUtils;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.view.CheckEditText;
import com.lemon.faceu.uimodule.widget.PopupFragment;
import com.lemon.faceuoversea.R;

public class EditFaceIdFragment extends PopupFragment {
    /**
     * Text captured when Save is pressed. onFragmentResult sends it and the success callback
     * stores it, so typing after Save does not change what is submitted.
     */
    String faceuId;
    /**
     * Contact passed in the 'target_info' argument; its ID fills the field, and it is updated and
     * saved after a successful change.
     */
    ContactsInfo targetInfo;
    CheckEditText editText;

    @Override
    protected int getContentLayoutRes() {
        return R.layout.layout_editfaceid_fragment;
    }

    @Override
    protected void initContent(FrameLayout frameLayout) {
        // Arguments are read with no null check, so the fragment must be started with a Bundle
        // that holds a ContactsInfo under 'target_info'.
        targetInfo = (ContactsInfo) getArguments().getSerializable("target_info");
        editText = (CheckEditText) frameLayout.findViewById(R.id.et_editfaceid);
        editText.setmLimit(false);
        editText.setHintText(getResources().getString(R.string.str_setid_edit_hint));

        setTitleText("Faceu号");

        String faceId = targetInfo.getFaceId();
        if (!StringUtils.isEmpty(faceId)) {
            // The prefilled ID is set before the watcher is attached, so it is not validated and
            // Save starts enabled; the cursor goes after its last character.
            editText.getEditText().setText(faceId);
            editText.getEditText().setSelection(faceId.length());
        }

        setNegativeText(getString(R.string.str_cancel));
        setPositiveText(getString(R.string.str_save));
        setPositiveEnabled(true);

        editText.getEditText().setOnFocusChangeListener(focusListener);
        editText.getEditText().addTextChangedListener(textWatcher);
        // Gaining focus runs focusListener, which raises the keyboard.
        editText.requestFocus();

        editText.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these editor actions stands in for a button: an empty field cancels,
                // otherwise, while Save is enabled, it runs the same confirmation as Save.
                // Returning false lets the keyboard handle the action too.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_NONE ||
                        actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    if (StringUtils.isEmpty(editText.getEditText().getText().toString())) {
                        onNegativeClick();
                    } else if (isPositiveEnabled()) {
                        onPositiveClick();
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onNegativeClick() {
        KeyboardUtils.hideKeyboardForText(getActivity(), editText.getEditText());
        finish();
    }

    @Override
    protected void onPositiveClick() {
        KeyboardUtils.hideKeyboardForText(getActivity(), editText.getEditText());
        faceuId = editText.getEditText().getText().toString();
        AlertDialogParams dialogParams = new AlertDialogParams();
        // The prompt text is built from three parts, with the entered ID as the middle part.
        dialogParams.setColoredContent("faceu号只能修改一次，确定修改为", faceuId, "?");
        dialogParams.setPositiveText(getString(R.string.str_ok));
        dialogParams.setNegativeText(getString(R.string.str_cancel));
        dialogParams.getParams().putString("faceuId", faceuId);
        // Code 1000 is the one onFragmentResult checks; the prompt's answer arrives there, not
        // here.
        startFragmentForResult(1000, dialogParams);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle result, Bundle postBackPair) {
        super.onFragmentResult(requestCode, resultCode, result, postBackPair);
        // Only RESULT_OK from prompt 1000 sends the change. Any other result leaves the popup open
        // with the text unchanged.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // The progress indicator stays until faceuIdUpdateCallback runs, which hides it on
            // both outcomes.
            showProgress();
            HttpSceneEditFaceid scene = new HttpSceneEditFaceid(faceuId, faceuIdUpdateCallback);
            scene.start();
        }
    }

    /**
     * Runs when the edit request ends. On success the new ID is written to four places in turn:
     * the target contact in contact storage, the account, the saved login for the current uid
     * (skipped if none is stored), and the 'data' preferences, where allow_update_faceid becomes
     * 0. It then publishes ChangeFaceidEvent and closes the popup.
     */
    HttpSceneEditFaceid.EditFaceidCallback faceuIdUpdateCallback = new HttpSceneEditFaceid.EditFaceidCallback() {
        @Override
        public void onEditResult(boolean success, int faceErrorCode) {
            hideProgress();
            if (success) {
                targetInfo.setFaceId(faceuId);
                AppContext.getInstance().getAccount().getContactStorage().updateContact(targetInfo);
                AppContext.getInstance().getAccount().setFaceuid(faceuId);
                LoginInfo info = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
                if (info != null) {
                    info.setFaceuid(faceuId);
                    LoginHelper.saveLoginInfo(info);
                }

                // commit() writes synchronously, so the preference is stored before the event is
                // published.
                android.content.SharedPreferences.Editor editor = getActivity().getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();
                editor.putInt("allow_update_faceid", 0);
                editor.commit();

                ChangeFaceidEvent event = new ChangeFaceidEvent();
                EventPool.getInstance().publish(event);

                finish();
            } else {
                // Codes 3015 and 3031 each show their own inline tip and keep the popup open for
                // another try. Any other code shows a network-failure alert with request code 0,
                // which onFragmentResult ignores.
                if (3015 == faceErrorCode) {
                    editText.setTips(getString(R.string.str_setid_faceu_used));
                } else if (3031 == faceErrorCode) {
                    editText.setTips(getString(R.string.str_faceuid_have_updated));
                } else {
                    AlertDialogParams dialogParams = new AlertDialogParams();
                    dialogParams.setContent(AppContext.getInstance().getContext().getString(R.string.str_network_failed));
                    dialogParams.setPositiveText(getString(R.string.str_ok));
                    startFragmentForResult(0, dialogParams.toProvider());
                }
            }
        }
    };

    /**
     * Shows the keyboard when the field gains focus. The call is posted to a Handler on the
     * current thread, so it runs after the focus change has finished dispatching.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (b) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showKeyboardWithMode(editText.getEditText(), 1);
                    }
                });
            }
        }
    };

    /**
     * Validates the ID after each edit and enables Save only for valid text. The rules, in order:
     * at most 20 characters, an ASCII letter first, then only underscores, digits and ASCII
     * letters. Examples: 'ab_12' enables Save and clears tips; '1ab' shows the
     * must-start-with-letter tip; 'ab-c' stops at '-' with the invalid-character tip; 21
     * characters shows the too-long tip without checking characters.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String currentText = s.toString();

            if (currentText.length() > 20) {
                editText.setTips(getString(R.string.str_faceu_too_long));
                setPositiveEnabled(false);
            } else {
                // Reached only for 0 to 20 characters. The length test guards charAt(0) against
                // empty text.
                if (currentText.length() > 0 && !CharUtils.isAsciiLetter(currentText.charAt(0))) {
                    editText.setTips(getString(R.string.str_faceu_must_start_with_letter));
                    setPositiveEnabled(false);
                    return;
                }

                if (currentText.length() != 0) {
                    for (int index = 0; index < currentText.length(); ++index) {
                        char ch = currentText.charAt(index);
                        if (ch != '_' &&
                                (!Character.isDigit(ch)) &&
                                (!CharUtils.isAsciiLetter(ch))) {
                            editText.setTips(getString(R.string.str_faceu_contain_invalid_char));
                            setPositiveEnabled(false);
                            return;
                        }
                    }

                    // Inside this branch the length is always positive, so Save is enabled and any
                    // earlier tip is cleared.
                    setPositiveEnabled(currentText.length() > 0);
                    if (isPositiveEnabled()) {
                        editText.setTips(null);
                    }
                    return;
                }

                // Empty text shows no tip but disables Save, so an empty ID can't be confirmed.
                editText.setTips(null);
                setPositiveEnabled(false);
            }
        }
    };
}

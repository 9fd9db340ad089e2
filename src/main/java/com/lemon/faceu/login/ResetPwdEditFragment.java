/*
 * Collects a phone account and a new password, checks them locally, then makes two chained
 * requests to start a password reset. onContentViewCreated sets up both fields and reads the
 * arguments to prefill the account, pick the field that gets focus and the keyboard, and
 * optionally lock the account. The text watchers keep the positive button enabled only while both
 * fields have text. A positive click leads to checkAccountRegistered, then checkRegCallback, then
 * getCodeCallback, which hands the phone, password and editable flag to ResetPwdVCodeFragment. The
 * parent fragment must implement DialogCallback, because every dialog, page switch and back
 * request is cast to it.
 */
package com.lemon.faceu.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.view.AccountEditText;
import com.lemon.faceu.uimodule.view.PasswordEditText;
import com.lemon.faceu.uimodule.widget.BaseFormFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form has two fields, a "next step" positive button and a cancel negative button, all
 * supplied by BaseFormFragment.
 */
public class ResetPwdEditFragment extends BaseFormFragment {

    AccountEditText accountEditText;
    PasswordEditText passwordEditText;
    Handler handler;

    /**
     * Records which field last gained focus. The focus listeners set it, and the network-failed
     * dialog reads it to decide where to reopen the keyboard.
     */
    boolean accountFocused = false;
    /**
     * Copied from the "edit_able" argument, defaulting to true. When false the account field is
     * locked, and the value is also forwarded to the next page as "start_activity".
     */
    boolean editable = true;

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_reset_psd;
    }

    @Override
    protected void onContentViewCreated(View view) {
        Logger.d("ResetPwdEditFragment", "initView");
        // The handler posts the keyboard requests below so they run after this method returns,
        // when the requestFocus calls made here have already applied.
        handler = new Handler();

        accountEditText = (AccountEditText) view.findViewById(R.id.aet_reset_pwd_account);
        passwordEditText = (PasswordEditText) view.findViewById(R.id.pet_reset_pwd_password);
        passwordEditText.setEditOnFocucChangeListener(passwordFocusListener);
        passwordEditText.setHintText(getResources().getString(R.string.str_new_password));
        // This first keyboard request always targets the password, but the posted requests below
        // can redirect it to the account field.
        KeyboardUtils.showKeyboardWithMode(passwordEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT);

        accountEditText.setSupportTextAccount(false);
        accountEditText.setHintText(getResources().getString(R.string.str_phone));
        accountEditText.setEditOnFocucChangeListener(accountFocusListener);

        Bundle bundle = getArguments();
        editable = bundle.getBoolean("edit_able", true);
        if (bundle != null) {
            String phone = bundle.getString("account");
            if (!StringUtils.isEmpty(phone)) {
                // Only account type 2 is written into the field; other types leave it empty. The
                // phone value still drives the focus choice below either way.
                int accountType = LoginHelper.getAccountType(phone);
                if (accountType == 2) {
                    accountEditText.setAccount(phone);
                }
            }
            // The branches work out as follows: editable with a phone focuses the password, locked
            // always focuses the password, and editable without a phone focuses the account.
            if (editable && !StringUtils.isEmpty(phone)) {
                passwordEditText.requestFocus();
                handler.post(new Runnable() {
                    public void run() {
                        KeyboardUtils.showKeyboardWithMode(passwordEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            } else if (!editable) {
                passwordEditText.requestFocus();
                handler.post(new Runnable() {
                    public void run() {
                        KeyboardUtils.showKeyboardWithMode(passwordEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT);
                    }
                });

            } else if (editable && StringUtils.isEmpty(phone)) {
                accountEditText.requestFocus();
                handler.post(new Runnable() {
                    public void run() {
                        KeyboardUtils.showKeyboardWithMode(accountEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        }

        this.setPositiveText(this.getString(R.string.str_next_step));
        // The button starts disabled. setAccount above runs before the watchers are attached, so a
        // prefilled account alone never enables it; the user must type in a field.
        this.setPositiveEnabled(false);
        this.setNegativeText(this.getString(R.string.str_cancel));
        this.setTitleText(this.getString(R.string.str_reset_password));
        accountEditText.getEditText().addTextChangedListener(accountTextWatcher);
        passwordEditText.getEditText().addTextChangedListener(passwordTextWatcher);
        if (!editable) {
            // Locks the account field to its current text
            accountEditText.getEditText().setFilters(new InputFilter[]{
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                                   int dend) {
                            // An empty source is a deletion, and returning the deleted range keeps
                            // that text. Any insertion returns "", which drops it, so the text can
                            // neither grow nor shrink.
                            if (source.length() < 1) {
                                return dest.subSequence(dstart, dend);
                            }
                            return "";

                        }
                    }
            });
            passwordEditText.requestFocus();
            // Disabling the field, removing focusability and clearing the key listener also stop
            // the user from reaching it, alongside the filter.
            accountEditText.getEditText().setEnabled(false);
            accountEditText.getEditText().setFocusable(false);
            accountEditText.getEditText().setKeyListener(null);
        }
    }

    /**
     * Gaining password focus clears the flag, so failure dialogs send the keyboard back to the
     * password.
     */
    View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                accountFocused = false;
            }
        }
    };

    TextWatcher accountTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setPositiveEnabled(!isInputEmpty());
            // Spaces are ignored when counting, so typing "123 4567 8901" reaches 11 and moves
            // focus to the password. A twelfth character keeps the count off 11, so focus does not
            // jump again.
            if (CommonUtils.countNonSpaceChars(s.toString()) == 11) {
                passwordEditText.requestFocus();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    TextWatcher passwordTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setPositiveEnabled(!isInputEmpty());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    View.OnFocusChangeListener accountFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                accountFocused = true;
            }
        }
    };


    /**
     * Returns true when either field is empty, which is why the button needs both filled.
     */
    boolean isInputEmpty() {

        String account = accountEditText.getEditText().getText().toString();
        String password = passwordEditText.getEditText().getText().toString();
        return StringUtils.isEmpty(account) ||
                StringUtils.isEmpty(password);
    }

    @Override
    protected void onNegativeClick() {
        KeyboardUtils.hideKeyboardForText(getActivity(), passwordEditText.getEditText());
        KeyboardUtils.hideKeyboardForText(getActivity(), accountEditText.getEditText());
        // The form finishes first, then the parent is told. A parent that does not implement
        // DialogCallback would throw ClassCastException here.
        finish();
        ((DialogCallback) getParentFragment()).onBackRequested();
    }


    @Override
    protected void onPositiveClick() {
        // The event is reported before validation, so it is counted even when the local checks
        // below reject the input.
        StatisticsManager.peekInstance().reportTo("login_click_next_step_after_fill_in_new_password", ReportType.FACEU, ReportType.TOUTIAO);

        checkAccountRegistered();
    }

    /**
     * Both keyboards are hidden so the dialog is not covered. This dialog sets no confirm
     * listener, so the keyboard stays closed afterwards.
     */
    void showNetworkUnsafeDialog() {
        KeyboardUtils.hideKeyboardForText(getActivity(), passwordEditText.getEditText());
        KeyboardUtils.hideKeyboardForText(getActivity(), accountEditText.getEditText());

        BaseFormFragment.DialogConfig config = new BaseFormFragment.DialogConfig();
        config.title = getString(R.string.str_network_is_unsafe);
        config.confirmText = getString(R.string.str_ok);
        ((DialogCallback) getParentFragment()).showDialog(config);
    }

    void showNetworkFailedDialog() {
        KeyboardUtils.hideKeyboardForText(getActivity(), passwordEditText.getEditText());
        KeyboardUtils.hideKeyboardForText(getActivity(), accountEditText.getEditText());

        BaseFormFragment.DialogConfig config = new BaseFormFragment.DialogConfig();
        config.title = getString(R.string.str_network_failed);
        config.confirmText = getString(R.string.str_ok);
        // Confirming reopens the keyboard on whichever field accountFocused says was last used.
        config.confirmClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                if (accountFocused) {
                    KeyboardUtils.showKeyboard(accountEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT, true);
                } else {
                    KeyboardUtils.showKeyboard(passwordEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT, true);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        };
        ((DialogCallback) getParentFragment()).showDialog(config);
    }

    HttpRequest.Listener checkRegCallback = new HttpRequest.Listener() {

        @Override
        public void onSuccess(HttpRequest req, JSONObject resp) {
            // A null activity means the fragment is no longer attached, so the callback returns
            // without touching views or the progress indicator.
            if (getActivity() == null) {
                return;
            }
            hideProgress();
            int isReg;
            try {
                JSONObject data = resp.getJSONObject("data");
                // A missing "data" object or "isuser" key throws JSONException, which is routed to
                // onFailure and shows the network-failed dialog.
                isReg = data.getInt("isuser");
            } catch (JSONException e) {
                Logger.e("ResetPwdEditFragment", "JSONException on get data, " + e.getMessage());
                onFailure(req, resp);
                return;
            }
            Logger.i("ResetPwdEditFragment", "is reg: " + isReg);
            // A value of 0 shows a tip on the account, and 1 starts the code request. Any other
            // value only hides the progress and leaves the form as it is.
            if (isReg == 0) {
                accountEditText.setTips(getString(R.string.str_phone_not_regsiter));
            } else if (isReg == 1) {
                accountEditText.setTips("");
                // Progress was hidden above, so it is shown again for the second request.
                showProgress();
                String url = ApiUrls.getPwdCodeUrl;
                Map<String, Object> params = new HashMap<>();
                params.put("councode", "86");
                // Spaces are stripped so the server gets the same compact phone string that
                // checkAccountRegistered validated.
                params.put("phone", accountEditText.getAccount().replace(" ", ""));
                // The password is sent through saltedMd5 rather than as typed.
                params.put("pwd", CommonUtils.saltedMd5(passwordEditText.getEditText().getText().toString()));
                // The request is built with the main looper, which the listeners rely on because
                // they update views directly.
                HttpRequest request = new HttpRequest(url, params, Looper.getMainLooper());
                request.setListener(getCodeCallback);

                TaskRunner.execute(request, "get_vcode");
                Logger.i("ResetPwdEditFragment", "start get password code");
            }
        }

        @Override
        public void onFailure(HttpRequest req, JSONObject resp) {

            if (getActivity() == null) {
                return;
            }

            hideProgress();
            Logger.e("ResetPwdEditFragment", "check is reg failed");
            showNetworkFailedDialog();
        }

        @Override
        public void onSslError(HttpRequest req) {

            if (getActivity() == null) {
                return;
            }

            hideProgress();
            showNetworkUnsafeDialog();
        }
    };

    public void checkAccountRegistered() {
        // Spaces that the field shows as formatting are removed before the phone check and the
        // request.
        String phone = accountEditText.getAccount().replace(" ", "");
        boolean isPhoneNumber = LoginHelper.isPhoneNumber(phone);
        if (!isPhoneNumber) {
            accountEditText.setTips(getString(R.string.str_only_support_zh));
            Logger.e("ResetPwdEditFragment", "phone number is invalid: " + phone);
            return;
        }
        int passwordLength = passwordEditText.getEditText().getText().toString().length();
        // The length counts every character. For example, 5 characters are rejected, 6 and 16
        // pass, and 17 is rejected.
        if (passwordLength < 6 || passwordLength > 16) {
            passwordEditText.setTips(getString(R.string.str_password_invalid));
            Logger.e("ResetPwdEditFragment", "password is invalid");
            return;
        }
        String url = ApiUrls.isRegUrl;
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("councode", "86");
        HttpRequest request = new HttpRequest(url, params, Looper.getMainLooper());
        request.setListener(checkRegCallback);
        TaskRunner.execute(request, "check_is_account_reged");
        // Progress starts after the request is queued, and every checkRegCallback path hides it
        // again.
        showProgress();
    }

    HttpRequest.Listener getCodeCallback = new HttpRequest.Listener() {

        @Override
        public void onSuccess(HttpRequest req, JSONObject resp) {
            if (getActivity() == null) {
                return;
            }
            hideProgress();
            Bundle bundle = new Bundle();
            // The account is passed as shown, spaces included, and the password unhashed, unlike
            // the request parameters.
            bundle.putString("phone", accountEditText.getAccount());
            bundle.putString("password", passwordEditText.getEditText().getText().toString());
            bundle.putBoolean("start_activity", editable);
            ResetPwdVCodeFragment fragment = new ResetPwdVCodeFragment();
            // The parent performs the switch from this form to the code page.
            fragment.setArguments(bundle);
            ((DialogCallback) getParentFragment()).onPageSwitch(false, ResetPwdEditFragment.this, fragment);
            Logger.i("ResetPwdEditFragment", "get password succeed");
        }

        @Override
        public void onFailure(HttpRequest req, JSONObject resp) {

            if (getActivity() == null) {
                return;
            }

            // The progress indicator is hidden before the dialog, so the form is usable again for
            // a retry.
            hideProgress();
            Logger.e("ResetPwdEditFragment", "get password failed");
            showNetworkFailedDialog();
        }

        @Override
        public void onSslError(HttpRequest req) {

            if (getActivity() == null) {
                return;
            }
            // An SSL error shows the unsafe-network dialog, which does not reopen the keyboard.
            hideProgress();
            showNetworkUnsafeDialog();
        }

    };
}

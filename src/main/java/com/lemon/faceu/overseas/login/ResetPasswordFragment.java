/*
 * Collects an email account and a new password and submits them as a password-reset request. On
 * success, the account, password and editable flag go to ResetPwdVCodeFragment through the
 * parent's page switch. onContentViewCreated reads the "edit_able" and "account" arguments, picks
 * which field takes focus and the keyboard, and makes the account field read-only when it is not
 * editable. Two text watchers keep the next-step button in step with the inputs, and sendResetCode
 * validates before posting. Focus listeners record the last focused field so the network error
 * dialog can return the keyboard there.
 */
package com.lemon.faceu.overseas.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.CharUtils;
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

import org.json.JSONObject;

public class ResetPasswordFragment extends BaseFormFragment
{
    private static final String TAG = "OSResetPwdEditFragment";

    /**
     * Set true when the account field gains focus and false when the password field does; read
     * only by showNetworkError's confirm handler.
     */
    boolean accountFocused = false;
    /**
     * Comes from the "edit_able" argument, defaulting to true, and is forwarded to the next page
     * as "start_activity".
     */
    boolean accountEditable = true;

    Handler handler;

    AccountEditText accountEditText;
    PasswordEditText passwordEditText;

    View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                accountFocused = false;
            }
        }
    };

    /**
     * Delivered on the main looper; every branch returns early when the fragment is detached.
     */
    HttpRequest.Listener resetCodeCallback = new HttpRequest.Listener() {

        @Override
        public void onSslError(HttpRequest httpRequest) {
            if (getHostActivity() == null) {
                return;
            }
            hideProgress();
            showUnsafeDialog();
        }

        @Override
        public void onSuccess(HttpRequest httpRequest, JSONObject result) {
            if (getHostActivity() == null) {
                return;
            }
            hideProgress();

            // Field values are read at reply time, so edits made while the request was pending are
            // what the next page receives.
            Bundle bundle = new Bundle();
            bundle.putString("account", accountEditText.getAccount());
            bundle.putString("password", passwordEditText.getEditText().getText().toString());
            bundle.putBoolean("start_activity", accountEditable);

            ResetPwdVCodeFragment passwordSetFragment = new ResetPwdVCodeFragment();
            passwordSetFragment.setArguments(bundle);
            ((BaseFormFragment.DialogCallback) getParentFragment()).onPageSwitch(false, ResetPasswordFragment.this, passwordSetFragment);

            Logger.i(TAG, "get password succeed");
        }

        @Override
        public void onFailure(HttpRequest httpRequest, JSONObject result) {
            if (getHostActivity() == null) {
                return;
            }
            hideProgress();
            Logger.e(TAG, "get password failed");

            showNetworkError();
        }
    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_reset_psd;
    }

    /**
     * Arguments must be present because the bundle is dereferenced directly; LoginFragment's
     * forget-password path always supplies one.
     */
    @Override
    protected void onContentViewCreated(View contentView) {
        Logger.d(TAG, "initView");
        handler = new Handler();
        accountEditText = (AccountEditText) contentView.findViewById(R.id.aet_reset_pwd_account);

        passwordEditText = (PasswordEditText) contentView.findViewById(R.id.pet_reset_pwd_password);
        passwordEditText.setEditOnFocucChangeListener(passwordFocusListener);
        passwordEditText.setHintText(getResources().getString(R.string.str_new_password));
        KeyboardUtils.showKeyboardWithMode(passwordEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT);

        accountEditText.setSupportEmailAccount(true);
        accountEditText.setHintText(getResources().getString(R.string.str_reset_pwd_account_hint));
        accountEditText.setEditOnFocucChangeListener(accountFocusListener);

        Bundle bundle = getArguments();
        accountEditable = bundle.getBoolean("edit_able", true);
        String account = bundle.getString("account");
        // The incoming account is placed in the field only when LoginHelper classifies it as type
        // 5.
        if (!StringUtils.isEmpty(account) && LoginHelper.getAccountType(account) == 5) {
            accountEditText.setAccount(account);
        }

        // The focus choice depends on the argument, not on what was placed in the field, so an
        // editable non-empty account of another type still focuses the password. The keyboard
        // request is posted so it runs after the current setup finishes.
        if (accountEditable && !StringUtils.isEmpty(account)) {
            passwordEditText.requestFocus();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboardWithMode(passwordEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT);
                }
            });
        } else if (!accountEditable) {
            passwordEditText.requestFocus();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboardWithMode(passwordEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT);
                }
            });
        } else if (accountEditable && StringUtils.isEmpty(account)) {
            accountEditText.requestFocus();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboardWithMode(accountEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT);

                }
            });
        }

        setPositiveText(getString(R.string.str_next_step));
        // Starts disabled; the text watchers below enable it as input arrives.
        setPositiveEnabled(false);
        setNegativeText(getString(R.string.str_cancel));
        setTitleText(getString(R.string.str_reset_password));
        accountEditText.getEditText().addTextChangedListener(accountTextWatcher);
        passwordEditText.getEditText().addTextChangedListener(passwordTextWatcher);

        // The filter keeps the replaced span on deletions and rejects every insertion, so the text
        // cannot change. Together with disabling, removing focusability and clearing the key
        // listener, it makes the prefilled account read-only. It is applied after setAccount, so
        // the prefilled text is kept.
        if (!accountEditable) {
            accountEditText.getEditText().setFilters(new InputFilter[]{
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                            if (source.length() < 1) {
                                return dest.subSequence(dstart, dend);
                            }
                            return "";
                        }
                    }
            });
            passwordEditText.requestFocus();
            accountEditText.getEditText().setEnabled(false);
            accountEditText.getEditText().setFocusable(false);
            accountEditText.getEditText().setKeyListener(null);
        }
    }

    /**
     * Requires both fields to be non-empty after trimming and the trimmed account to pass
     * LoginHelper.isEmail.
     */
    final TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setPositiveEnabled(!isInputEmpty() && isEmailValid());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Checks only for non-empty input, so an account edit can enable the button without the email
     * check. Exactly 11 non-space digits, such as "123 4567 8901", moves focus to the password.
     */
    final TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setPositiveEnabled(!isInputEmpty());
            if (CommonUtils.countNonSpaceChars(s.toString()) == 11
                    && TextUtils.isDigitsOnly(s.toString().replace(" ", ""))) {
                passwordEditText.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    final View.OnFocusChangeListener accountFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                accountFocused = true;
            }
        }
    };

    /**
     * Account rules come first, then a password length of 6 to 16 inclusive. Spaces are stripped
     * from the account sent as "mailaddr", and the password is sent as a salted MD5.
     */
    public void sendResetCode() {
        if (!isAccountValid()) {
            return;
        }

        int password_len = passwordEditText.getEditText().getText().toString().length();
        if (password_len >= 6 && password_len <= 16) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("mailaddr", accountEditText.getAccount().replace(" ", ""));
            data.put("pwd", CommonUtils.saltedMd5(passwordEditText.getEditText().getText().toString()));
            HttpRequest request = new HttpRequest(ApiUrls.mailResetPwdSubmitUrl, data, Looper.getMainLooper());
            request.setListener(resetCodeCallback);
            TaskRunner.execute(request, "get_vcode");

            Logger.i(TAG, "start get password code");

            // Progress is shown after the request is queued; each callback branch hides it again.
            showProgress();
        } else {
            passwordEditText.setTips(getString(R.string.str_password_invalid));
            Logger.e(TAG, "password is invalid");
        }
    }

    /**
     * An account starting with a digit or containing "@" must be a valid email. Anything else must
     * be at most 20 characters, start with an ASCII letter and use only letters, digits or
     * underscores. For example "bob_1" passes and "1bob" must be an email; an empty string passes
     * every check.
     */
    boolean isAccountValid() {
        String account = accountEditText.getAccount();
        if (account.length() > 0 && Character.isDigit(account.charAt(0))) {
            if (LoginHelper.isEmail(account)) {
                return true;
            } else {
                accountEditText.setTips(getString(R.string.str_invalid_email_format));
                return false;
            }

        } else if (account.contains("@")) {
            //如果有@字符，则认为是邮箱
            if (LoginHelper.isEmail(account)) {
                return true;
            } else {
                accountEditText.setTips(getString(R.string.str_invalid_email_format));
                return false;
            }
        } else {
            if (account.length() > 20) {
                accountEditText.setTips(getString(R.string.str_faceu_too_long));
                return false;
            }

            if (account.length() > 0 && !CharUtils.isAsciiLetter(account.charAt(0))) {
                accountEditText.setTips(getString(R.string.str_faceu_must_start_with_letter));
                return false;
            }

            for (int i = 0; i < account.length(); i ++) {
                char c = account.charAt(i);
                if ('_' != c && !Character.isDigit(c) && !CharUtils.isAsciiLetter(c)) {
                    accountEditText.setTips(getString(R.string.str_faceu_contain_invalid_char));
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Both fields' keyboards are hidden so the dialog is not covered.
     */
    void showUnsafeDialog() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordEditText.getEditText());
        KeyboardUtils.hideKeyboardForText(getHostActivity(), accountEditText.getEditText());

        DialogConfig config = new DialogConfig();
        config.title = getString(R.string.str_network_is_unsafe);
        config.confirmText = getString(R.string.str_ok);
        ((BaseFormFragment.DialogCallback) getParentFragment()).showDialog(config);
    }

    void showNetworkError() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordEditText.getEditText());
        KeyboardUtils.hideKeyboardForText(getHostActivity(), accountEditText.getEditText());

        DialogConfig config = new DialogConfig();
        config.title = getString(R.string.str_network_failed);
        config.confirmText = getString(R.string.str_ok);
        // Returns the keyboard to whichever field last had focus, as tracked in accountFocused.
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
        ((BaseFormFragment.DialogCallback)getParentFragment()).showDialog(config);
    }

    /**
     * Trims the raw field text rather than using getAccount, so the result can differ from what
     * sendResetCode submits.
     */
    private boolean isEmailValid() {
        String account = accountEditText.getEditText().getText().toString();
        account = account.trim();
        return LoginHelper.isEmail(account);
    }

    /**
     * Whitespace-only text in either field counts as empty.
     */
    boolean isInputEmpty() {
        String accountText = accountEditText.getEditText().getText().toString();
        String passwordText = passwordEditText.getEditText().getText().toString();
        accountText = accountText.trim();
        passwordText = passwordText.trim();

        return StringUtils.isEmpty(accountText) || StringUtils.isEmpty(passwordText);
    }

    /**
     * Unlike the login form, this closes at once with no exit animation or delay.
     */
    @Override
    protected void onNegativeClick() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordEditText.getEditText());
        KeyboardUtils.hideKeyboardForText(getHostActivity(), accountEditText.getEditText());

        finish();
        ((BaseFormFragment.DialogCallback) getParentFragment()).onDismissed();
    }

    @Override
    protected void onPositiveClick() {
        // The click is reported before validation, so it is counted even when sendResetCode
        // rejects the input.
        StatisticsManager.peekInstance().reportTo("login_click_next_step_after_fill_in_new_password", ReportType.FACEU, ReportType.TOUTIAO);
        sendResetCode();
    }
}

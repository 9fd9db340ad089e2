/*
 * Shows a login form page inside a parent fragment that implements DialogCallback, checks the
 * account and password, posts them to the login endpoint, and on success stores the returned
 * account data and opens MainActivity once an exit animation ends. onContentViewCreated wires the
 * inputs, focus, editor-action and text listeners, and prefills the fields from the stored
 * account, the arguments and an assist provider. The positive button and the password field's Done
 * action both lead to startLogin. Its HTTP listener runs on the main looper and passes failures to
 * handleLoginError, which chooses between field tips, a force-update check and a network error
 * dialog.
 */
package com.lemon.faceu.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.util.AssistProviderQuery;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.CharUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.forceupdate.ForceUpdateActivity;
import com.lemon.faceu.uimodule.view.AccountEditText;
import com.lemon.faceu.uimodule.view.PasswordEditText;
import com.lemon.faceu.uimodule.widget.BaseFormFragment;
import com.lemon.faceuoversea.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFormFragment {

    /**
     * True when the account field was the last of the two fields to gain focus. Losing focus never
     * changes it. The network error dialog reads it to choose which field gets the keyboard back.
     */
    boolean accountFocused = false;
    View.OnFocusChangeListener accountFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                accountFocused = true;
            }
        }
    };

    View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                accountFocused = false;
            }
        }
    };

    /**
     * Registered as the account input's clear-button listener, and what it does is empty the
     * password field's text.
     */
    View.OnClickListener clearAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            passwordInput.getEditText().setText("");
        }
    };

    /**
     * Created in onContentViewCreated with the no-argument constructor, so it posts to the looper
     * of the thread that creates the view. It is used only for the delayed close in
     * onNegativeClick.
     */
    Handler handler;
    AccountEditText accountInput;
    PasswordEditText passwordInput;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_login;
    }

    /**
     * The popup-in animation only runs when it is not turned off, so onChildAttached and the
     * automatic keyboard request depend on it running.
     */
    Animation.AnimationListener enterAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            ((DialogCallback)getParentFragment()).onChildAttached();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The keyboard is requested for the account field first and then for the password
            // field, and only after the entry animation has finished.
            KeyboardUtils.showKeyboard(accountInput.getEditText(), InputMethodManager.SHOW_IMPLICIT, false);
            KeyboardUtils.showKeyboard(passwordInput.getEditText(), InputMethodManager.SHOW_IMPLICIT, false);

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    @Override
    protected void onContentViewCreated(View contentView) {
        handler = new Handler();
        accountInput = (AccountEditText) contentView.findViewById(R.id.cet_login_account);
        accountInput.setHintText(getResources().getString(R.string.str_account_hint));
        accountInput.setSupportTextAccount(true);
        // Marks the account field as focused before any focus event fires, which matches the
        // default focus chosen at the end of this method when no account is prefilled.
        accountFocused = true;
        accountInput.setEditOnFocucChangeListener(accountFocusListener);
        accountInput.setClearButtonListener(clearAccountListener);

        passwordInput = (PasswordEditText) contentView.findViewById(R.id.cet_login_password);
        passwordInput.setHintText(getResources().getString(R.string.str_password));
        passwordInput.setEditOnFocucChangeListener(passwordFocusListener);

        TextView forgetPasswordView = (TextView) contentView.findViewById(R.id.tv_forget_password);
        forgetPasswordView.setOnClickListener(forgetPasswordListener);

        setPositiveText(getString(R.string.str_ok));
        setNegativeText(getString(R.string.str_cancel));
        setTitleText(getString(R.string.str_login));

        accountInput.getEditText().setOnEditorActionListener(accountActionListener);
        passwordInput.getEditText().setOnEditorActionListener(passwordActionListener);

        accountInput.getEditText().addTextChangedListener(inputWatcher);
        passwordInput.getEditText().addTextChangedListener(inputWatcher);

        // The prefill sources are applied in order: stored account name, then the
        // "phone"/"password" arguments, then the assist provider. A later source overwrites an
        // earlier one, so a non-empty provider account always wins. For example, with stored name
        // "abc" and argument phone "xyz", the field shows "xyz".
        if(AppContext.getInstance().getAccount() != null)
            accountInput.setAccount(AppContext.getInstance().getAccountName());



        if (getArguments() != null) {
            accountInput.setAccount(getArguments().getString("phone"));
            passwordInput.getEditText().setText(getArguments().getString("password"));
        }

        // nullToEmpty turns a missing provider value into an empty string, so the isEmpty check
        // skips the override instead of failing on null.
        String setAccount = StringUtils.nullToEmpty(AssistProviderQuery.queryAssistValue("pref_key_set_account"));
        if (!StringUtils.isEmpty(setAccount)) {
            accountInput.setAccount(setAccount);
            passwordInput.getEditText().setText(StringUtils.nullToEmpty(AssistProviderQuery.queryAssistValue("pref_key_set_pwd")));
        }
        
        // The animation is skipped only when the arguments exist and carry "need_anim" explicitly
        // set to false. A missing key defaults to true.
        if (null == getArguments() || getArguments().getBoolean("need_anim", true)) {
            Animation popupInAnim = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_popup_in);
            popupInAnim.setAnimationListener(enterAnimationListener);
            rootView.setAnimation(popupInAnim);
        }

        // When any earlier step prefilled an account, focus goes straight to the password field.
        if(!StringUtils.isEmpty(accountInput.getEditText().getText().toString())) {
            passwordInput.requestFocus();
        }else {
            accountInput.requestFocus();
        }

    }

    /**
     * Sets a tip only for the first rule that fails. An empty account passes every check and
     * returns true, so empty input is stopped by isInputEmpty and the positive-button state, not
     * here.
     */
    boolean validateAccount() {
        String account = accountInput.getAccount();

        // 若输入帐号的第一个字符为数字，认为是手机号
        if (account.length() > 0 && Character.isDigit(account.charAt(0))) {
            // An account starting with a digit is judged only by LoginHelper.isPhoneNumber. It
            // skips the length and character-set checks below.
            if (!LoginHelper.isPhoneNumber(account)) {
                accountInput.setTips(getString(R.string.str_only_support_zh));
                return false;
            } else {
                return true;
            }
        }

        // 判断是否为Faceu号
        if (account.length() > 20) {
            // For example, a 21-character name fails here before its characters are looked at.
            accountInput.setTips(getString(R.string.str_faceu_too_long));
            return false;
        }

        if (account.length() > 0 && !CharUtils.isAsciiLetter(account.charAt(0))) {
            accountInput.setTips(getString(R.string.str_faceu_must_start_with_letter));
            return false;
        }

        // Only ASCII letters, digits and underscore are allowed. For example, "ab_12" passes,
        // while "ab-12" fails at '-'.
        for (int i = 0; i < account.length(); ++i) {
            char c = account.charAt(i);
            if (c != '_' && !Character.isDigit(c) && !CharUtils.isAsciiLetter(c)) {
                accountInput.setTips(getString(R.string.str_faceu_contain_invalid_char));
                return false;
            }
        }

        return true;
    }

    /**
     * Accepts 6 to 16 UTF-16 chars inclusive. For example, "12345" fails and "123456" passes.
     */
    boolean validatePassword() {
        String password = passwordInput.getEditText().getText().toString();
        int n = password.length();
        if (n < 6 || n > 16) {
            passwordInput.setTips(getString(R.string.str_password_invalid));
            return false;
        }
        return true;
    }

    void startLogin() {
        // The check short-circuits, so when the account fails, the password is not checked and
        // gets no tip.
        if (!validateAccount() || !validatePassword()) {
            return;
        }

        showProgress();
        Logger.i("LoginFragment", "startLogin");
        // Kept in a field because the success callback saves it together with the returned account
        // data.
        loginAccount = accountInput.getAccount();
        String pwd = passwordInput.getEditText().getText().toString();

        // The context account is set before the server answers, so it stays set even when this
        // login fails.
        AppContext.getInstance().setAccount(loginAccount);

        Map<String, Object> params = new HashMap<>();
        params.put("account", loginAccount);
        // The password goes out as the output of CommonUtils.saltedMd5, not as typed.
        params.put("pwd", CommonUtils.saltedMd5(pwd));
        // Always the fixed string "86", whatever account is entered.
        params.put("councode", "86");
        params.put("manufacture", Build.MANUFACTURER);
        params.put("model", Build.MODEL);
        String versionCode = String.valueOf(PathConfig.versionCode);
        params.put("version", versionCode);
        params.put("deviceinfo", DeviceInfo.collect());

        // Using the main looper lets the listener callbacks update views directly.
        HttpRequest request = new HttpRequest(ApiUrls.loginUrl, params, Looper.getMainLooper());
        request.setListener(loginCallback);
        TaskRunner.execute(request, "login");
    }

    String loginAccount;

    HttpRequest.Listener loginCallback = new HttpRequest.Listener() {
        @Override
        public void onSuccess(HttpRequest req, JSONObject rsp) {
            // The response can arrive after the fragment has left its host. In that case the
            // result is dropped and the progress indicator is not hidden here.
            if (null == getHostActivity()) return;
            reportLoginResult("successed");
            hideProgress();

            KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordInput.getEditText());
            KeyboardUtils.hideKeyboardForText(getHostActivity(), accountInput.getEditText());

            // optJSONObject yields null when "data" is absent. The getString calls then throw, the
            // catch below routes to onFailure with a null response, ret stays -1, and a network
            // error dialog is shown.
            JSONObject rspJson = rsp.optJSONObject("data");
            try {
                // Every getString/getInt key here is required. One missing key, such as "vfile",
                // turns the whole response into a failure. Only "likecount" (default 0) and
                // "figure" (default empty) are optional.
                String uid = rspJson.getString("uid");
                String token = rspJson.getString("token");
                String nick = rspJson.getString("nickname");
                String faceID = rspJson.getString("faceid");
                String phone = rspJson.getString("phone");
                String avatarUrl = rspJson.getString("picfile");
                String mengVUrl = rspJson.getString("vfile");
                int sex = StringUtils.parseInt(rspJson.getString("sex"));
                // True only when the value parses to 1.
                boolean ignorefrd = StringUtils.parseInt(rspJson.getString("ignorefrd")) == 1;
                int mengfrdstatus = rspJson.getInt("mengfrdstatus");
                int likeCount = rspJson.optInt("likecount", 0);
                String figureUrl = rspJson.optString("figure");

                String sessionKey = rspJson.getString("key");
                AppContext.getInstance().saveAccountInfo(uid, loginAccount, faceID, phone, sex, token, nick, figureUrl, sessionKey, avatarUrl,
                        mengVUrl, ignorefrd, mengfrdstatus, likeCount);
                AppContext.getInstance().setLoginFlags(false, false);
            } catch (Exception e) {
                Logger.e("LoginFragment", "login failed, " + e.getMessage());
                onFailure(req, null);
                return;
            }

            Logger.i("LoginFragment", "login success, sendscore:%s, recvscore:%s", rspJson.optString("sendscore"), rspJson.optString("revscore"));

            // fillAfter keeps the view in its end state until exitAnimationListener opens
            // MainActivity, so navigation waits for the animation.
            Animation anim = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_popup_out);
            anim.setFillAfter(true);
            anim.setAnimationListener(exitAnimationListener);
            rootView.setAnimation(anim);
        }

        @Override
        public void onFailure(HttpRequest req, JSONObject rsp) {
            if (null == getHostActivity()) return;
            reportLoginResult("failed");
            // Stays -1 when the response is null or has no "ret", which handleLoginError sends to
            // the network error dialog.
            int ret = -1;
            if (rsp != null) {
                try {
                    ret = rsp.getInt("ret");
                    Logger.i("LoginFragment", "ret:" + ret);
                } catch (JSONException e) {
                    Logger.e("LoginFragment", "JSONException on get ret value, " + e.getMessage());
                }
            }
            hideProgress();
            handleLoginError(ret, rsp);
        }

        @Override
        public void onSslError(HttpRequest req) {
            // Logged before the host check, so the event is recorded even when the fragment has
            // been detached.
            Logger.e("LoginFragment", "onServerCertInvalid");

            if (null == getHostActivity()) return;
            hideProgress();

            reportLoginResult("failed");
            KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordInput.getEditText());
            KeyboardUtils.hideKeyboardForText(getHostActivity(), accountInput.getEditText());

            // This dialog sets no confirm listener, so unlike showNetworkError it does not reopen
            // the keyboard.
            DialogConfig config = new DialogConfig();
            config.title = getString(R.string.str_network_is_unsafe);
            config.confirmText = getString(R.string.str_ok);

            ((DialogCallback) getParentFragment()).showDialog(config);
        }
    };

    Animation.AnimationListener exitAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Passes "launch_case" = "login_page", uses a fade transition, and finishes the host
            // so the login screen is not left on the back stack.
            Intent i = new Intent(getHostActivity(), MainActivity.class);
            i.putExtra("launch_case", "login_page");
            getHostActivity().startActivity(i);
            getHostActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            getHostActivity().finish();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    View.OnClickListener forgetPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Records the click, then hands the current account to ResetPwdEditFragment through
            // its "account" argument and asks the parent to switch pages.
            StatisticsManager.peekInstance().reportTo("login_click_reset_password", ReportType.FACEU, ReportType.TOUTIAO);

            ResetPwdEditFragment resetFragment = new ResetPwdEditFragment();
            Bundle bundl = new Bundle();
            bundl.putString("account", accountInput.getAccount());
            resetFragment.setArguments(bundl);
            ((BaseFormFragment.DialogCallback) getParentFragment()).onPageSwitch(false, LoginFragment.this, resetFragment);
        }
    };

    TextView.OnEditorActionListener passwordActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Both keyboards are hidden first. Empty input shows a host tip instead of calling
            // startLogin, whose validation would otherwise accept an empty account. Returning
            // false leaves the IME's default handling in place.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordInput.getEditText());
                KeyboardUtils.hideKeyboardForText(getHostActivity(), accountInput.getEditText());
                if (isInputEmpty()) {
                    showTipsFromHost("账号密码不能为空", -4682162, 1000,
                        R.drawable.camera_ic_save_success);
                } else {
                    startLogin();
                }
                Logger.i("LoginFragment", "edittext pwd ime_action_done");
            }
            return false;
        }
    };

    TextView.OnEditorActionListener accountActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Moves focus to the password field on Next. Returning false leaves the default action
            // handling in place.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                passwordInput.requestFocus();
                Logger.i("LoginFragment", "edittext account ime_action_next");
            }
            return false;
        }
    };

    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The same watcher is attached to both fields. Every edit in either field recomputes
            // the positive button, which is enabled only when both fields are non-empty.
            setPositiveEnabled(!isInputEmpty());
                    // Because the watcher is shared, this also runs on password edits. For
                    // example, typing the eleventh char of "12345678901" in the account field
                    // moves focus to the password field.
                    if(accountInput.getAccount().length() == 11) {
                        //输入手机号明显自动定位到密码框
                        passwordInput.requestFocus();
                    }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onNegativeClick() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordInput.getEditText());
        KeyboardUtils.hideKeyboardForText(getHostActivity(), accountInput.getEditText());

        // Unlike the login exit, this animation is started at once and has no listener; the close
        // is timed by the delayed post below.
        Animation anim = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_popup_out);
        anim.setFillAfter(true);
        rootView.startAnimation(anim);

        ((DialogCallback) getParentFragment()).onChildDetaching();

        // The 300 ms delay lets the exit animation play before finish and onBackRequested. If the
        // host is gone by then, nothing happens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != getHostActivity()) {
                    finish();
                    ((DialogCallback) getParentFragment()).onBackRequested();
                }
            }
        }, 300);
    }

    @Override
    protected void onPositiveClick() {
        startLogin();
    }

    /**
     * Reads the raw field text, not getAccount, and reports true when either field is empty.
     */
    boolean isInputEmpty() {
        String account = accountInput.getEditText().getText().toString();
        String password = passwordInput.getEditText().getText().toString();
        return StringUtils.isEmpty(account) || StringUtils.isEmpty(password);
    }

    /**
     * enter_from is always "login_via_existing_account". Only the result value differs between
     * calls.
     */
    private void reportLoginResult(String result) {
        HashMap<String, String> json = new HashMap<>();
        json.put("result", result);
        json.put("enter_from", "login_via_existing_account");
        StatisticsManager.peekInstance().reportTo("login_return_result", json, ReportType.TOUTIAO, ReportType.FACEU, ReportType.UM);
    }

    /**
     * 3001 puts a tip on the password field. 3010 picks a tip by the same leading-digit rule as
     * validateAccount. 1008 shows the network dialog only when checkForceUpdate returns false.
     * Every other code, including -1, shows the network dialog.
     */
    void handleLoginError(int errCode, JSONObject rspJson) {
        if (errCode == 3001) {
            passwordInput.setTips("密码错误");
            passwordInput.getEditText().requestFocus();
        } else if (errCode == 3010) {
            String account = accountInput.getAccount();
            if (account.length() > 0 && Character.isDigit(account.charAt(0))) {
                accountInput.setTips("该手机号尚未注册");
            } else {
                accountInput.setTips("该Faceu号尚未注册");
            }
            accountInput.getEditText().requestFocus();
        } else if (1008 == errCode) {
            if (!checkForceUpdate(rspJson)) {
                showNetworkError();
            }
        } else {
            showNetworkError();
        }
    }

    /**
     * Walks data.config.server. A missing object or an "isnew" of 0 returns false. After that,
     * config.update must contain "power", "picurl" and "downloadurl", and any missing key is
     * logged and also returns false. When all three keys are present it returns true for any
     * power, but ForceUpdateActivity starts only for power 1. For example, power 0 returns true
     * and shows nothing.
     */
    boolean checkForceUpdate(JSONObject rsp) {
        if (rsp != null) {
            JSONObject jsonData = rsp.optJSONObject("data");
            if (null == jsonData) {
                Logger.e("LoginFragment", "can't get data obj");
            } else {
                JSONObject jsonConfig = jsonData.optJSONObject("config");
                if (null == jsonConfig) {
                    Logger.e("LoginFragment", "can't get config obj");
                } else {
                    JSONObject jsonServer = jsonConfig.optJSONObject("server");
                    if (null == jsonServer) {
                        Logger.e("LoginFragment", "can't get server obj");
                    } else {
                        int isnew = StringUtils.parseInt(jsonServer.optString("isnew"));
                        if (isnew == 0) {
                            return false;
                        }

                        JSONObject jsonUpdate = jsonConfig.optJSONObject("update");
                        if (null == jsonUpdate) {
                            Logger.e("LoginFragment", "have update, but can't get update obj");
                        } else {
                            try {
                                int power = StringUtils.parseInt(jsonUpdate.getString("power"));
                                String picUrl = jsonUpdate.getString("picurl");
                                String url = jsonUpdate.getString("downloadurl");

                                // 根据power字段决定是否强制更新
                                if (1 == power) {
                                    Intent intent = new Intent(getHostActivity(), ForceUpdateActivity.class);
                                    intent.putExtra("pic_url", picUrl);
                                    intent.putExtra("downloadurl", url);
                                    // cleartoken is always 0 from this path.
                                    intent.putExtra("cleartoken", 0);
                                    getHostActivity().startActivity(intent);
                                }
                                return true;
                            } catch(Exception e) {
                                Logger.e("LoginFragment", "get force update info faild, " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    void showNetworkError() {
        // Both keyboards are hidden before the dialog is shown. The dialog's confirm button then
        // reopens the keyboard on whichever field accountFocused says was focused last.
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordInput.getEditText());
        KeyboardUtils.hideKeyboardForText(getHostActivity(), accountInput.getEditText());

        DialogConfig config = new DialogConfig();
        config.title = getString(R.string.str_network_failed);
        config.confirmText = getString(R.string.str_ok);
        config.confirmClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountFocused) {
                    KeyboardUtils.showKeyboard(accountInput.getEditText(), InputMethodManager.SHOW_IMPLICIT, true);
                } else {
                    KeyboardUtils.showKeyboard(passwordInput.getEditText(), InputMethodManager.SHOW_IMPLICIT, true);
                }
            }
        };

        ((DialogCallback) getParentFragment()).showDialog(config);
    }
}

/*
 * Collects a phone number and password for sign-up inside a parent fragment, which the code casts
 * to DialogCallback to show dialogs, switch pages and report popup animation events. Text watchers
 * enable the positive button only while both fields hold text. A positive click validates the
 * input locally, asks isRegUrl whether the number already has an account, and only when isuser is
 * 0 posts a salted MD5 of the password to regUrl. On success the account goes into AppContext, the
 * content animates out, and phone and password pass to RegisterVCodeFragment; a number that is
 * already registered is offered a switch to LoginFragment instead. Every request callback runs on
 * the main looper and returns early once the host activity is gone.
 */
package com.lemon.faceu.register;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.login.LoginFragment;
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

public class RegisterInputFragment extends BaseFormFragment {

    AccountEditText accountInput;
    PasswordEditText passwordInput;
    RelativeLayout contentLayout;
    /**
     * Created in onContentViewCreated. It delays the registered dialog after a 3002 result and
     * delays the back request after a cancel.
     */
    Handler handler;

    /**
     * Records which field gained focus last, so refocusInput can reopen the keyboard on that field
     * after a dialog closes. The starting value false means the password field.
     */
    boolean accountFocused = false;

    /**
     * Installed as the account field's clear-button listener, but it empties the password field
     * and leaves the account text alone.
     */
    View.OnClickListener clearPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            passwordInput.getEditText().setText("");
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus)
                accountFocused = false;
        }
    };

    View.OnFocusChangeListener accountFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus)
                accountFocused = true;
        }
    };

    /**
     * The parent is told when the popup starts. The keyboard opens on the account field only once
     * the animation has ended.
     */
    Animation.AnimationListener popupInListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            ((DialogCallback) getParentFragment()).onPopupInStart();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // show keyboard
            KeyboardUtils.showKeyboardWithMode(accountInput.getEditText(), InputMethodManager.SHOW_IMPLICIT);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent once for each fragment creation, before any view exists.
        StatisticsManager.peekInstance().reportTo("show_register");
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_register;
    }

    @Override
    protected void onContentViewCreated(View fragmentView) {
        Logger.d("RegisterInputFragment", "initView");
        // Built without a looper argument, so it binds to the looper of the thread running this
        // method.
        handler = new Handler();
        contentLayout = (RelativeLayout) fragmentView.findViewById(R.id.rl_register_content);
        accountInput = (AccountEditText) fragmentView.findViewById(R.id.aet_register_account);
        passwordInput = (PasswordEditText) fragmentView.findViewById(R.id.pet_register_password);
        passwordInput.setHintText(getResources().getString(R.string.str_password));
        passwordInput.setEditOnFocucChangeListener(passwordFocusListener);
        KeyboardUtils.showKeyboardWithMode(passwordInput.getEditText(), InputMethodManager.SHOW_IMPLICIT);
        accountInput.setSupportTextAccount(false);
        accountInput.setHintText(getResources().getString(R.string.str_phone));
        accountInput.setEditOnFocucChangeListener(accountFocusListener);
        // Focus is requested after both focus listeners are installed, so accountFocusListener
        // fires and sets accountFocused to true.
        accountInput.requestFocus();
        accountInput.setClearButtonListener(clearPasswordListener);
        setPositiveText(getString(R.string.str_next_step));
        // Both fields start empty, so the button starts disabled; the two text watchers turn it
        // on.
        setPositiveEnabled(false);

        setNegativeText(getString(R.string.str_cancel));
        setTitleText(getString(R.string.str_register));

        accountInput.getEditText().addTextChangedListener(accountWatcher);
        passwordInput.getEditText().addTextChangedListener(passwordWatcher);

        Animation popupInAnim = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_popup_in);
        popupInAnim.setAnimationListener(popupInListener);
        // The animation is attached to the root view rather than started, so it plays when the
        // view is drawn and fires popupInListener at that point.
        rootView.setAnimation(popupInAnim);
    }

    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The button state is checked again on every edit, so deleting all text in either
            // field disables it at once.
            setPositiveEnabled(!isAnyInputEmpty());
            // Focus moves to the password field only when the count is exactly 11. For example,
            // "123 4567 890" becomes "123 4567 8901" and counts 11, which moves focus; a twelfth
            // character counts 12 and does nothing.
            if (CommonUtils.countNonSpaceChars(s.toString()) == 11) {
                passwordInput.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The password field only affects whether the button is enabled; it never moves focus.
            setPositiveEnabled(!isAnyInputEmpty());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Handles the regUrl response, which is sent only after checkPhoneCallback sees isuser 0.
     */
    HttpRequest.Listener registerCallback = new HttpRequest.Listener() {
        @Override
        public void onSslError(HttpRequest request) {
            if (getHostActivity() == null)
                return;

            hideProgress();
            showNetworkUnsafeDialog();
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject responseJson) {
            if (getHostActivity() == null)
                return;

            hideProgress();
            // ret stays -1 when the body is null or has no integer "ret", and -1 falls through to
            // the network-failed dialog.
            int ret = -1;
            if (null != responseJson) {
                try {
                    ret = responseJson.getInt("ret");
                } catch (JSONException e) {
                    Logger.e("RegisterInputFragment", "JSONException on get ret value, " + e.getMessage());
                }
            }

            // 3002 shows the registered dialog after 1000 ms, 3001 puts a tip on the password
            // field, 1007 shows the too-frequent dialog, and any other value shows the
            // network-failed dialog.
            if (ret == 3002) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPhoneRegisteredDialog();
                    }
                }, 1000);
            } else if (ret == 3001) {
                passwordInput.setTips(getString(R.string.str_password_invalid));
            } else if (ret == 1007) {
                showOperationTooFrequentDialog();
            } else {
                showNetworkFailedDialog();
            }
        }

        @Override
        public void onSuccess(HttpRequest request, JSONObject responseJson) {
            if (getHostActivity() == null)
                return;

            hideProgress();
            Logger.i("Register_success", "success");
            // RegisterVCodeFragment reads the phone for code verification from AppContext's
            // account name, not from its arguments, so it depends on this value being set here.
            AppContext.getInstance().setAccount(accountInput.getAccount());

            RegisterVCodeFragment vcodeFragment = new RegisterVCodeFragment();
            Bundle bundle = new Bundle();
            bundle.putString("phone", accountInput.getAccount());
            // The next page receives the password as typed, not the hash, and passes it on to
            // SetFaceuIdFragment.
            bundle.putString("password", passwordInput.getEditText().getText().toString());
            vcodeFragment.setArguments(bundle);
            Animation contentOutAnim = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_register_content_out);
            contentOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                // The page switch waits for the slide-out to finish. The parent receives this
                // fragment as the page being replaced.
                @Override
                public void onAnimationEnd(Animation animation) {


                    /**
                     * 通知外面，跳转到下一个Fragment
                     */
                    ((DialogCallback) getParentFragment()).onPageSwitch(false, RegisterInputFragment.this, vcodeFragment);


                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // The content starts sliding out before dismissForm runs; the switch itself happens in
            // the listener above.
            contentLayout.startAnimation(contentOutAnim);
            dismissForm();
        }
    };

    /**
     * Carries the typed phone and password into LoginFragment with need_anim set to false.
     * finish() runs before the parent is asked to switch, which passes true and no previous
     * fragment.
     */
    View.OnClickListener switchToLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            LoginFragment loginFragment = new LoginFragment();
            Bundle bundle = new Bundle();
            bundle.putString("phone", accountInput.getAccount());
            bundle.putString("password", passwordInput.getEditText().getText().toString());
            bundle.putBoolean("need_anim", false);
            loginFragment.setArguments(bundle);

            finish();
            ((DialogCallback) getParentFragment()).onPageSwitch(true, null, loginFragment);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Handles the isRegUrl response; this request sends only phone and councode, never the
     * password.
     */
    HttpRequest.Listener checkPhoneCallback = new HttpRequest.Listener() {
        @Override
        public void onSslError(HttpRequest request) {
            if (getHostActivity() == null)
                return;

            hideProgress();
            showNetworkUnsafeDialog();
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject responseJson) {
            if (getHostActivity() == null)
                return;

            hideProgress();
            Logger.e("RegisterInputFragment", "check is reg failed");
            showNetworkFailedDialog();
        }

        @Override
        public void onSuccess(HttpRequest request, JSONObject responseJson) {
            if (getHostActivity() == null)
                return;

            hideProgress();
            int isReg = -1;
            try {
                // A missing "data" object or "isuser" key throws JSONException, which takes the
                // same path as a network failure.
                isReg = responseJson.getJSONObject("data").getInt("isuser");
            } catch (JSONException e) {
                Logger.e("RegisterInputFragment", "JSONException on get data, " + e.getMessage());
                onFailure(request, responseJson);
                return;
            }

            Logger.i("RegisterInputFragment", "is reg: " + isReg);
            // 1 shows the registered dialog and an account tip. 0 clears the tip and starts
            // registration. Any other value does nothing beyond the hideProgress already done.
            if (isReg == 1) {
                showPhoneRegisteredDialog();
                accountInput.setTips(getString(R.string.str_phone_is_registered));
            } else if (isReg == 0) {
                accountInput.setTips("");
                // Progress shows again because it was hidden above, and it stays until
                // registerCallback answers.
                showProgress();
                String phoneNumber = accountInput.getAccount();
                String password = passwordInput.getEditText().getText().toString();

                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("phone", phoneNumber);
                paramMap.put("councode", "86");
                // Only the salted MD5 from CommonUtils is sent, so regUrl never receives the plain
                // password.
                paramMap.put("pwd", CommonUtils.saltedMd5(password));
                // Main-looper delivery lets registerCallback touch views directly.
                HttpRequest httpRequest = new HttpRequest(ApiUrls.regUrl, paramMap, Looper.getMainLooper());
                httpRequest.setListener(registerCallback);
                TaskRunner.execute(httpRequest, "regScene");
            }
        }
    };

    /**
     * Validates the phone number and the password length (6 to 16), then asks the server
     * whether the phone number is already registered.
     */
    void checkAccountRegistered() {

        String phoneNumber = accountInput.getAccount();
        // An invalid number shows a tip under the account field and stops here, so no request is
        // sent.
        if (!LoginHelper.isPhoneNumber(phoneNumber)) {
            accountInput.setTips(getString(R.string.str_only_support_zh));
            Logger.e("RegisterInputFragment", "phone number is invalid: " + phoneNumber);
            return;
        }

        String password = passwordInput.getEditText().getText().toString();
        // Lengths from 6 to 16 inclusive pass. For example, 5 characters are rejected, 16 are
        // accepted, and 17 are rejected.
        if (password.length() < 6 || password.length() > 16) {
            passwordInput.setTips(getString(R.string.str_password_invalid));
            Logger.e("RegisterInputFragment", "password is invalid");
            return;
        }

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("phone", phoneNumber);
        paramMap.put("councode", "86");

        HttpRequest httpRequest = new HttpRequest(ApiUrls.isRegUrl, paramMap, Looper.getMainLooper());
        httpRequest.setListener(checkPhoneCallback);
        TaskRunner.execute(httpRequest, "check_is_account_reged");
        Logger.i("RegisterInputFragment", "check is the phone number registered");
        // Progress shows after the request is queued; whichever checkPhoneCallback method runs
        // hides it.
        showProgress();
    }

    /**
     * The confirm button has no click listener, so unlike the other dialogs this one does not call
     * refocusInput.
     */
    void showNetworkUnsafeDialog() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordInput.getEditText());
        KeyboardUtils.hideKeyboardForText(getHostActivity(), accountInput.getEditText());
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.title = getString(R.string.str_network_is_unsafe);
        dialogConfig.confirmText = getString(R.string.str_ok);
        ((DialogCallback) getParentFragment()).showDialog(dialogConfig);
    }

    /**
     * Reopens the keyboard on whichever field accountFocused names, so the user continues where
     * they left off.
     */
    void refocusInput() {
        if (accountFocused)
            KeyboardUtils.showKeyboard(accountInput.getEditText(), InputMethodManager.SHOW_IMPLICIT, true);
        else
            KeyboardUtils.showKeyboard(passwordInput.getEditText(), InputMethodManager.SHOW_IMPLICIT, true);
    }

    /**
     * Used both when a request fails and when the response cannot be parsed; confirming reopens
     * the keyboard.
     */
    void showNetworkFailedDialog() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordInput.getEditText());
        KeyboardUtils.hideKeyboardForText(getHostActivity(), accountInput.getEditText());
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.title = getString(R.string.str_network_failed);
        dialogConfig.confirmText = getString(R.string.str_ok);
        dialogConfig.confirmClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                refocusInput();
                NBSEventTraceEngine.onClickEventExit();
            }
        };
        ((DialogCallback) getParentFragment()).showDialog(dialogConfig);
    }

    /**
     * Reached only when registerCallback sees ret 1007.
     */
    void showOperationTooFrequentDialog() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordInput.getEditText());
        KeyboardUtils.hideKeyboardForText(getHostActivity(), accountInput.getEditText());
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.title = "操作太频繁啦";
        dialogConfig.confirmText = getString(R.string.str_ok);
        dialogConfig.confirmClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                refocusInput();
                NBSEventTraceEngine.onClickEventExit();
            }
        };
        ((DialogCallback) getParentFragment()).showDialog(dialogConfig);
    }

    /**
     * The title uses the raw account text, spaces included, rather than getAccount(). Confirm
     * leads to login through switchToLoginListener, while cancel or dismissal returns the keyboard
     * to the input.
     */
    void showPhoneRegisteredDialog() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordInput.getEditText());
        KeyboardUtils.hideKeyboardForText(getHostActivity(), accountInput.getEditText());
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.title = accountInput.getEditText().getText().toString() + " " + getString(R.string.str_phone_is_registered_and_jump);
        dialogConfig.confirmText = getString(R.string.str_switch_to_login);
        dialogConfig.cancelText = getString(R.string.str_cancel);
        dialogConfig.confirmClickListener = switchToLoginListener;
        dialogConfig.cancelable = true;
        dialogConfig.cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                refocusInput();
                NBSEventTraceEngine.onClickEventExit();
            }
        };
        ((DialogCallback) getParentFragment()).showDialog(dialogConfig);
    }

    /**
     * Reads the raw field text rather than getAccount(), so any character typed counts as input.
     */
    boolean isAnyInputEmpty() {
        String phoneNumber = accountInput.getEditText().getText().toString();
        String password = passwordInput.getEditText().getText().toString();
        return StringUtils.isEmpty(phoneNumber) || StringUtils.isEmpty(password);
    }

    /**
     * Reports the cancel, hides the keyboard and plays the popup-out animation. fillAfter keeps
     * the root view in its final hidden state until the fragment goes away.
     */
    @Override
    protected void onNegativeClick() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("click", "cancel");
        StatisticsManager.peekInstance().reportTo("register_click_next_step_in_fill_photo_number", hashMap,
                new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});

        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordInput.getEditText());
        KeyboardUtils.hideKeyboardForText(getHostActivity(), accountInput.getEditText());

        Animation animation = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_popup_out);
        animation.setFillAfter(true);
        rootView.startAnimation(animation);
        ((DialogCallback) getParentFragment()).onPopupOutStart();
        // The 300 ms wait lets the popup-out animation play before finish(). The runnable checks
        // for a missing host activity in case the fragment was torn down in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getHostActivity() == null)
                    return;

                finish();
                ((DialogCallback) getParentFragment()).onBackRequested();
            }
        }, 300);
    }

    /**
     * The click is reported before validation, so it is counted even when checkAccountRegistered
     * rejects the input.
     */
    @Override
    protected void onPositiveClick() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("click", "next_step");
        StatisticsManager.peekInstance().reportTo("register_click_next_step_in_fill_photo_number", hashMap,
                new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});

        checkAccountRegistered();
    }
}

/*
 * Drives the password step of mail registration inside a parent fragment that must implement
 * DialogCallback, because every page switch, dialog and dismissal is cast to it. The account comes
 * in through the "account" argument. The text watcher keeps the Next button enabled only while the
 * password field has text. Next checks the password length and then posts the register request.
 * The request listener runs on the main looper: on success it hands off to
 * RegisterIdentifyCodeFragment after an exit animation, and on failure it maps the server's ret
 * code to a tip or a dialog.
 */
package com.lemon.faceu.overseas.register;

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
import android.widget.TextView;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.view.PasswordEditText;
import com.lemon.faceu.uimodule.widget.BaseFormFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseFormFragment {
    RelativeLayout contentLayout;
    TextView accountView;
    PasswordEditText passwordView;

    /**
     * Created in onContentViewCreated, so it is bound to the looper of the thread that builds the
     * view, and it is null until then.
     */
    Handler handler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatisticsManager.peekInstance().reportTo("show_register");
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.oversea_fragment_register;
    }

    @Override
    protected void onContentViewCreated(final View rootView) {
        Logger.d("OSRegisterFragment", "initView");

        handler = new Handler();
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.rl_register_content);
        accountView = (TextView) rootView.findViewById(R.id.tv_account);
        passwordView = (PasswordEditText) rootView.findViewById(R.id.pet_register_password);
        passwordView.setHintText(getResources().getString(R.string.str_password));
        // Opens the soft keyboard on the password field straight away, since the account is only
        // displayed here and the password is the one input.
        KeyboardUtils.showKeyboardWithMode(passwordView.getEditText(), InputMethodManager.SHOW_IMPLICIT);

        Bundle bundle = getArguments();
        // Without arguments the account label keeps its layout text, and submitRegister sends
        // whatever that label holds.
        if (bundle != null) {
            accountView.setText(bundle.getString("account"));
        }

        setPositiveText(getString(R.string.str_next_step));
        // Starts disabled because the password field is empty; textWatcher re-evaluates it on
        // every change.
        setPositiveEnabled(false);
        setNegativeText(getString(R.string.str_cancel));
        setTitleText(getString(R.string.str_register));

        passwordView.getEditText().addTextChangedListener(textWatcher);
    }


    @Override
    protected void onNegativeClick() {
        Map<String, String> cancelMap = new HashMap<>();
        cancelMap.put("click", "cancel");
        StatisticsManager.peekInstance().reportTo("register_click_next_step_in_fill_photo_number", cancelMap, ReportType.FACEU, ReportType.TOUTIAO);
        // The keyboard is hidden before the popup-out animation starts, so it does not stay over
        // the collapsing form.
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordView.getEditText());
        Animation animation = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_popup_out);
        // setFillAfter holds the view at the animation's end state for the 300 ms before finish(),
        // so it does not snap back into place.
        animation.setFillAfter(true);
        rootView.startAnimation(animation);
        ((DialogCallback) getParentFragment()).onPopupOutStart();

        // The 300 ms delay lets the popup-out animation play before finish(). The host check is
        // there because the fragment may be detached by then, and in that case the parent never
        // receives onDismissed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getHostActivity() == null) {
                    return;
                }
                finish();
                ((DialogCallback) getParentFragment()).onDismissed();
            }
        }, 300);
    }

    @Override
    protected void onPositiveClick() {
        StatisticsManager.peekInstance().reportTo("register_enter_security_code", ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM);
        submitRegister();
    }

    void submitRegister() {
        // Accepts 6 to 16 characters inclusive. For example, 5 characters shows the invalid tip
        // and sends no request, while 6 or 16 passes.
        int length = passwordView.getEditText().getText().toString().length();
        if (length < 6 || length > 16) {
            passwordView.setTips(getString(R.string.str_password_invalid));
            Logger.e("OSRegisterFragment", "password is invalid");
        } else {
            String account = accountView.getText().toString();
            String password = passwordView.getEditText().getText().toString();

            // Only the salted MD5 of the password goes into the request body under "pwd"; the
            // plain text stays in the field.
            Map<String, Object> map = new HashMap<>();
            map.put("mailaddr", account);
            map.put("pwd", CommonUtils.saltedMd5(password));
            // Passing the main looper makes requestListener's callbacks arrive on the UI thread,
            // where they touch views.
            HttpRequest req = new HttpRequest(ApiUrls.mailRegSubmitUrl, map, Looper.getMainLooper());
            req.setListener(requestListener);
            TaskRunner.execute(req, "regScene");
            // Progress is shown after the request is queued, and each listener callback hides it
            // unless the host activity is already gone.
            showProgress();
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // hasPasswordText returns true when the field is empty, so the negation enables the
            // positive button only while at least one character is present.
            setPositiveEnabled(!hasPasswordText());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    HttpRequest.Listener requestListener = new HttpRequest.Listener() {
        @Override
        public void onSslError(HttpRequest req) {
            // A callback can arrive after the fragment has left its activity; in that case it
            // returns without touching views or the parent.
            if (getHostActivity() == null) {
                return;
            }
            hideProgress();
            showUnsafeNetworkDialog();
        }

        @Override
        public void onSuccess(HttpRequest req, JSONObject rspJson) {
            if (getHostActivity() == null) {
                return;
            }
            hideProgress();
            Logger.i("Register_success", "success");

            AppContext.getInstance().setAccount(accountView.getText().toString());

            final RegisterIdentifyCodeFragment identifyFragment = new RegisterIdentifyCodeFragment();
            Bundle args = new Bundle();
            args.putString("account", accountView.getText().toString());
            // Forwards the plain password typed here to the next page, not the hashed value that
            // was sent.
            args.putString("password", passwordView.getEditText().getText().toString());
            identifyFragment.setArguments(args);

            Animation animation = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_register_content_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                // onPageSwitch waits for the content-out animation to end, while dismissForm below
                // runs right after the animation starts.
                @Override
                public void onAnimationEnd(Animation animation) {
                    ((DialogCallback) getParentFragment()).onPageSwitch(false, RegisterFragment.this, identifyFragment);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            contentLayout.startAnimation(animation);

            dismissForm();
        }

        @Override
        public void onFailure(HttpRequest req, JSONObject rspJson) {
            if (getHostActivity() == null) {
                return;
            }
            hideProgress();

            // ret stays -1 when the body is null or holds no integer "ret", and -1 falls through
            // to the network-failed dialog. A ret of 3001 marks the password field invalid, and
            // 1007 shows the too-frequent dialog.
            int ret = -1;
            if (rspJson != null) {
                try {
                    ret = rspJson.getInt("ret");
                } catch (JSONException e) {
                    Logger.e("OSRegisterFragment", "JSONException on get ret value, " + e.getMessage());
                }
            }

            if (ret == 3001) {
                passwordView.setTips(getString(R.string.str_password_invalid));
            } else if (ret == 1007) {
                showTooFrequentDialog();
            } else {
                showNetworkFailedDialog();
            }
        }
    };

    /**
     * Reopens the keyboard on the password field after a dialog is confirmed, because each dialog
     * hides it first.
     */
    void refocusPassword() {
        KeyboardUtils.showKeyboard(passwordView.getEditText(), InputMethodManager.SHOW_IMPLICIT, true);
    }

    void showNetworkFailedDialog() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordView.getEditText());
        DialogConfig config = new DialogConfig();
        config.title = getString(R.string.str_network_failed);
        config.confirmText = getString(R.string.str_ok);
        config.confirmClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                refocusPassword();
                NBSEventTraceEngine.onClickEventExit();
            }
        };
        ((DialogCallback) getParentFragment()).showDialog(config);
    }

    /**
     * Unlike the other two dialogs, this one sets no confirm listener, so the keyboard is not
     * reopened when it closes.
     */
    void showUnsafeNetworkDialog() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordView.getEditText());
        DialogConfig config = new DialogConfig();
        config.title = getString(R.string.str_network_is_unsafe);
        config.confirmText = getString(R.string.str_ok);
        ((DialogCallback) getParentFragment()).showDialog(config);
    }

    void showTooFrequentDialog() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordView.getEditText());
        DialogConfig config = new DialogConfig();
        config.title = "操作太频繁啦";
        config.confirmText = getString(R.string.str_ok);
        config.confirmClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                refocusPassword();
                NBSEventTraceEngine.onClickEventExit();
            }
        };
        ((DialogCallback) getParentFragment()).showDialog(config);
    }

    /**
     * Returns true when the password text is empty and false otherwise; the text watcher negates
     * it.
     */
    boolean hasPasswordText() {
        String passwordText = passwordView.getEditText().getText().toString();
        return StringUtils.isEmpty(passwordText);
    }
}

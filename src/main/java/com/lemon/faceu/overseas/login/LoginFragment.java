/*
 * Shows a password login form inside a parent fragment that implements
 * BaseFormFragment.DialogCallback, which handles page switches, dialogs and popup lifecycle
 * notices. onContentViewCreated fills the account from the app context, then the fragment
 * arguments, then an assist-provider preset, with later sources overriding earlier ones, and may
 * play a popup-in animation. The confirm button or the keyboard's done action runs startLogin.
 * startLogin checks the password length and posts a request with a salted MD5 of the password, and
 * loginCallback receives the reply on the main looper. On success the account info is saved and,
 * once a popup-out animation ends, MainActivity opens and the host finishes. On failure, server
 * codes become a field tip, a force-update screen or a network error dialog.
 */
package com.lemon.faceu.overseas.login;

import android.content.Intent;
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
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.common.util.AssistProviderQuery;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.forceupdate.ForceUpdateActivity;
import com.lemon.faceu.uimodule.view.PasswordEditText;
import com.lemon.faceu.uimodule.widget.BaseFormFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFormFragment
{
    private static final String TAG = "OSLoginFragment";

    TextView accountView;
    PasswordEditText passwordEditText;

    /**
     * Captured in startLogin and reused by loginCallback when saving account info, so it holds the
     * text sent with the request even if the view changes before the reply arrives.
     */
    String account;

    /**
     * Attached only when the popup-in animation is played; it tells the parent the popup started
     * and raises the keyboard on the password field once the animation has finished.
     */
    Animation.AnimationListener popupInAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            ((BaseFormFragment.DialogCallback) getParentFragment()).onPopupInStart();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            KeyboardUtils.showKeyboard(passwordEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT, false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Passes the account text currently shown under the "account" key, which ResetPasswordFragment
     * reads to prefill its own account field, then asks the parent to switch pages.
     */
    View.OnClickListener forgetPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            StatisticsManager.peekInstance().reportTo("login_click_reset_password", ReportType.FACEU, ReportType.TOUTIAO);

            ResetPasswordFragment resetFragment = new ResetPasswordFragment();
            Bundle args = new Bundle();
            args.putString("account", accountView.getText().toString());
            resetFragment.setArguments(args);
            ((BaseFormFragment.DialogCallback) getParentFragment()).onPageSwitch(false, LoginFragment.this, resetFragment);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Created in onContentViewCreated with the no-argument constructor, so it posts to the looper
     * of the thread that built the view; used only for the delayed dismissal in onNegativeClick.
     */
    Handler handler;

    /**
     * On the done action it hides the keyboard, then shows a tip if the password is empty or
     * starts the login otherwise; returning false leaves the event unconsumed.
     */
    TextView.OnEditorActionListener passwordEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordEditText.getEditText());
                if (isAccountEmpty()) {
                    showTips(getString(R.string.str_id_pwd_empty), 0xFFB88E4E, 1000, R.drawable.camera_ic_save_success);
                } else {
                    startLogin();
                }
                Logger.i(TAG, "edittext pwd ime_action_done");
            }
            return false;
        }
    };

    TextView.OnEditorActionListener accountEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (EditorInfo.IME_ACTION_NEXT == actionId) {
                passwordEditText.requestFocus();
                Logger.i(TAG, "edittext account ime_action_next");
            }
            return false;
        }
    };

    /**
     * Re-evaluates on every edit, so the confirm button is enabled exactly while the password
     * field holds at least one character.
     */
    TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setPositiveEnabled(!isAccountEmpty());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.oversea_fragment_login;
    }

    /**
     * The account source order matters: the app context name is set first, then arguments
     * overwrite it, then a non-empty preset overwrites both, e.g. argument "a" with preset "b"
     * ends with "b" shown.
     */
    @Override
    protected void onContentViewCreated(View contentView) {
        handler = new Handler();

        accountView                 = (TextView) contentView.findViewById(R.id.tv_account);
        passwordEditText            = (PasswordEditText) contentView.findViewById(R.id.cet_login_password);
        passwordEditText.setHintText(getResources().getString(R.string.str_password));

        TextView forgetPassword     = (TextView) contentView.findViewById(R.id.tv_forget_password);
        forgetPassword.setOnClickListener(forgetPasswordClickListener);

        setPositiveText(getString(R.string.str_ok));
        setNegativeText(getString(R.string.str_cancel));
        setTitleText(getString(R.string.str_login));

        passwordEditText.getEditText().setOnEditorActionListener(passwordEditorActionListener);
        passwordEditText.getEditText().addTextChangedListener(passwordTextWatcher);

        if (null != AppContext.getInstance().getAccount()) {
            accountView.setText(AppContext.getInstance().getAccountName());
        }

        if (null != getArguments()) {
            accountView.setText(getArguments().getString("account"));
            passwordEditText.getEditText().setText(getArguments().getString("password"));
        }

        // 读取预设的账号和密码
        String stuAccount = StringUtils.nullToEmpty(AssistProviderQuery.queryAssistValue("pref_key_set_account"));
        if (!StringUtils.isEmpty(stuAccount)) {
            accountView.setText(stuAccount);
            passwordEditText.getEditText().setText(StringUtils.nullToEmpty(AssistProviderQuery.queryAssistValue("pref_key_set_pwd")));
        }

        // 需要动画才播放
        if (null == getArguments() || getArguments().getBoolean("need_anim", true)) {
            Animation anim = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_popup_in);
            anim.setAnimationListener(popupInAnimationListener);
            this.rootView.setAnimation(anim);
        }
        // Focus goes to the password when an account is already filled in, otherwise to the
        // account view.
        if (!StringUtils.isEmpty(accountView.getText().toString())) {
            passwordEditText.requestFocus();
        } else {
            accountView.requestFocus();
        }
    }

    /**
     * Accepts 6 to 16 characters inclusive; for example a 5-character password sets the invalid
     * tip and returns false, while a 16-character one passes with no tip.
     */
    boolean isPasswordValid() {
        int length = passwordEditText.getEditText().getText().toString().length();
        if (length >= 6 && length <= 16) {
            return true;
        } else {
            passwordEditText.setTips(getString(R.string.str_password_invalid));
            return false;
        }
    }

    /**
     * Only the password length is checked here; the account text is sent as-is, and each response
     * branch after the host check calls hideProgress to undo the progress shown below.
     */
    void startLogin() {
        if (!isPasswordValid()) {
            return;
        }
        showProgress();

        Logger.i(TAG, "startLogin");

        account = accountView.getText().toString();
        String password = passwordEditText.getEditText().getText().toString();
        // The account is stored in the app context before the reply, so it stays set even when the
        // login later fails.
        AppContext.getInstance().setAccount(account);

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("account", account);
        // The raw password is never put in the request map, only its salted MD5.
        data.put("pwd",     CommonUtils.saltedMd5(password));
        // Callbacks are delivered on the main looper so they can touch views directly.
        HttpRequest request = new HttpRequest(ApiUrls.passwordLoginUrl, data, Looper.getMainLooper());
        request.setListener(loginCallback);
        TaskRunner.execute(request, "login");
    }

    /**
     * The popup-out animation keeps its end state via fill-after; finish and onDismissed run 300
     * ms later, and the host check guards against the fragment having been detached in the
     * meantime.
     */
    @Override
    protected void onNegativeClick() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordEditText.getEditText());

        Animation anim = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_popup_out);
        anim.setFillAfter(true);
        rootView.startAnimation(anim);
        ((BaseFormFragment.DialogCallback) getParentFragment()).onPopupOutStart();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getHostActivity() == null) {
                    return;
                }
                finish();
                ((BaseFormFragment.DialogCallback) getParentFragment()).onDismissed();
            }
        }, 300);
    }

    @Override
    protected void onPositiveClick() {
        startLogin();
    }

    /**
     * Returns true when the password field is empty; no trimming is done, so a password of spaces
     * counts as non-empty.
     */
    boolean isAccountEmpty() {
        String passwordTxt = passwordEditText.getEditText().getText().toString();
        return StringUtils.isEmpty(passwordTxt);
    }

    HttpRequest.Listener loginCallback = new HttpRequest.Listener() {
        @Override
        public void onSuccess(HttpRequest httpRequest, JSONObject result) {

            // A null host means the fragment is detached, so the reply is dropped without any UI
            // work.
            if (getHostActivity() == null) {
                return;
            }


            reportLoginResult("successed");

            DeviceInfo.refresh();

            hideProgress();

            KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordEditText.getEditText());
            // If "data" is missing, optJSONObject gives null and the first getString throws, which
            // the catch below turns into the failure path; any missing required key does the same.
            JSONObject dataObj = result.optJSONObject("data");
            try {
                String uid = dataObj.getString("uid");
                String token = dataObj.getString("token");
                String nickName = dataObj.getString("nickname");
                String faceId = dataObj.getString("faceid");
                String phone = dataObj.getString("phone");
                String pictureUrl = dataObj.getString("picfile");
                String vFile = dataObj.getString("vfile");

                int gender = StringUtils.parseInt(dataObj.getString("sex"));
                // "ignorefrd" becomes true only when it parses to 1.
                boolean ifFilterFriend = 1 == StringUtils.parseInt(dataObj.getString("ignorefrd")) ? true : false;
                int tuanFriendStatus = dataObj.getInt("mengfrdstatus");
                // "likecount" and "figure" are optional and default to 0 and an empty string.
                int face_cnt = dataObj.optInt("likecount", 0);
                String openid = dataObj.optString("figure");
                String rsakey = dataObj.getString("key");

                //保存登录信息
                AppContext.getInstance().saveAccountInfo(uid, account, faceId, phone,
                        gender, token, nickName, openid, rsakey, pictureUrl, vFile, ifFilterFriend, tuanFriendStatus, face_cnt);

                AppContext.getInstance().setLoginFlags(false, false);

            } catch (Exception e) {
                Logger.e(TAG, "login failed, " + e.getMessage());
                // Passing a null result leaves ret at -1 in onFailure, which ends in the network
                // error dialog; note that "successed" has already been reported, so both results
                // are reported for this reply.
                this.onFailure(httpRequest, null);
                return;
            }

            // The scores are only logged and are not stored.
            String receivescore = dataObj.optString("revscore");
            String sendscore = dataObj.optString("sendscore");
            Logger.i(TAG, "login success, sendscore:%s, recvscore:%s", sendscore, receivescore);

            // Navigation to the main page happens in loginSuccessAnimationListener when this
            // animation ends.
            Animation anim = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_popup_out);
            anim.setFillAfter(true);
            anim.setAnimationListener(loginSuccessAnimationListener);
            rootView.setAnimation(anim);
        }

        // ret stays -1 when the result is null or has no readable "ret", which handleLoginError
        // treats as a network error.
        @Override
        public void onFailure(HttpRequest httpRequest, JSONObject result) {

            if (getHostActivity() == null) {
                return;
            }
            reportLoginResult("failed");

            int ret = -1;
            if (null != result) {
                try {
                    ret = result.getInt("ret");
                    Logger.i(TAG, "ret:" + ret);
                } catch (JSONException e) {
                    Logger.e(TAG, "JSONException on get ret value, " + e.getMessage());
                }
            }

            hideProgress();
            handleLoginError(ret, result);
        }

        // A certificate problem shows an "unsafe network" dialog with only a confirm button and
        // does not retry.
        @Override
        public void onSslError(HttpRequest httpRequest) {
            Logger.e(TAG, "onServerCertInvalid");

            if (getHostActivity() == null) {
                return;
            }
            hideProgress();

            reportLoginResult("failed");
            KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordEditText.getEditText());

            DialogConfig config = new DialogConfig();
            config.title = getString(R.string.str_network_is_unsafe);
            config.confirmText = getString(R.string.str_ok);
            ((BaseFormFragment.DialogCallback) getParentFragment()).showDialog(config);
        }
    };

    /**
     * Every login outcome is sent under the same event name with its status and entry point, to
     * three report types.
     */
    private void reportLoginResult(String status) {
        HashMap<String, String> reportData = new HashMap<String, String>();
        reportData.put("result", status);
        reportData.put("enter_from", "login_via_existing_account");
        StatisticsManager.peekInstance().reportTo("login_return_result", reportData, ReportType.TOUTIAO, ReportType.FACEU, ReportType.UM);
    }

    /**
     * 3001 shows a wrong-password tip and refocuses the field; 1008 tries the force-update flow
     * and falls back to the network error; any other code, including -1, shows the network error.
     */
    void handleLoginError(int errCode, JSONObject errJson) {
        if (3001 == errCode) {
            //显示密码错误并聚焦
            passwordEditText.setTips(getString(R.string.str_pwd_error));
            passwordEditText.getEditText().requestFocus();

        }  else if (1008 == errCode) {
            if (!checkForceUpdate(errJson)) {
                showNetworkError();
            }
        } else {
            showNetworkError();
        }
    }

    /**
     * Walks data.config.server.isnew; a missing level or isnew of 0 returns false. Once update's
     * power, picurl and downloadurl all read, it returns true, but only power 1 launches
     * ForceUpdateActivity, so for example power 0 returns true with no screen and no error dialog.
     */
    boolean checkForceUpdate(JSONObject result) {
        if (null == result) {
            return false;
        }

        JSONObject dataObj = result.optJSONObject("data");
        if (null == dataObj) {
            Logger.e(TAG, "can't get data obj");
            return false;
        }

        JSONObject configObj = dataObj.optJSONObject("config");
        if (null == configObj) {
            Logger.e(TAG, "can't get config obj");
            return false;
        }

        JSONObject serverObj = configObj.optJSONObject("server");

        if (null == serverObj) {
            Logger.e(TAG, "can't get server obj");
            return false;
        }

        int isNew = StringUtils.parseInt(serverObj.optString("isnew"));

        //if not exist new version, do nothing
        if (0 == isNew) {
            return false;
        }

        JSONObject updateObj = configObj.optJSONObject("update");
        if (null == updateObj) {
            Logger.e(TAG, "have update, but can't get update obj");
            return false;
        }

        try {
            int power = StringUtils.parseInt(updateObj.getString("power"));
            String picUrl = updateObj.getString("picurl");
            String downloadUrl = updateObj.getString("downloadurl");

            if (1 == power) {
                Intent intent = new Intent(getHostActivity(), ForceUpdateActivity.class);
                intent.putExtra("pic_url", picUrl);
                intent.putExtra("downloadurl", downloadUrl);
                intent.putExtra("cleartoken", 0);
                getHostActivity().startActivity(intent);
            }

        } catch (Exception e) {
            Logger.e(TAG, "get force update info faild, " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * The dialog's confirm handler brings the keyboard back on the password field so the user can
     * retry at once.
     */
    void showNetworkError() {
        KeyboardUtils.hideKeyboardForText(getHostActivity(), passwordEditText.getEditText());
        DialogConfig config = new DialogConfig();
        config.title = getString(R.string.str_network_failed);
        config.confirmText = getString(R.string.str_ok);
        config.confirmClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                KeyboardUtils.showKeyboard(passwordEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT, true);
                NBSEventTraceEngine.onClickEventExit();
            }
        };
        ((BaseFormFragment.DialogCallback) getParentFragment()).showDialog(config);
    }

    /**
     * When the success animation ends it opens MainActivity tagged with launch_case "login_page",
     * uses a fade transition and finishes the host so back does not return to this form.
     */
    Animation.AnimationListener loginSuccessAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Intent intent = new Intent(getHostActivity(), MainActivity.class);
            intent.putExtra("launch_case", "login_page");

            getHostActivity().startActivity(intent);
            getHostActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            getHostActivity().finish();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
}

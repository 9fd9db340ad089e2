/*
 * Runs the account step of a login dialog: the user types an email address or account id, and the
 * server says whether it is already registered. Typing enables "next step" only for a non-empty,
 * valid account. checkAccount sends the request, and the callbacks send the user to a password
 * page, a registration page, an inline tip, an error dialog or a force-update screen. Page
 * switches, dialogs and popup events go to the parent fragment, which must implement
 * DialogCallback. The success path also calls onFailure, which means onFailure's early return and
 * error handling apply to it as well.
 */
package com.lemon.faceu.overseas.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.util.AssistProviderQuery;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.overseas.register.RegisterFragment;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.forceupdate.ForceUpdateActivity;
import com.lemon.faceu.uimodule.view.AccountEditText;
import com.lemon.faceu.uimodule.widget.BaseFormFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mail 检测页面
 */
public class EmailCheckFragment extends BaseFormFragment {

    /**
     * Created in onContentViewCreated on the thread that runs it, so the delayed dismiss in
     * onNegativeClick runs there too.
     */
    Handler handler;

    /**
     * 账号输入框
     */
    AccountEditText accountEditText;
    /**
     * Read only when the network-error dialog is confirmed, to decide whether to reopen the
     * keyboard; the shown code sets it to true but not back to false.
     */
    boolean editFocused = false;
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                editFocused = true;
            }
        }
    };

    /**
     * Attached to the enter animation: tells the parent the popup is starting, then opens the
     * keyboard once the slide-in ends.
     */
    Animation.AnimationListener popupInAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            ((DialogCallback) getParentFragment()).onPopupInStart();

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            //  展示键盘
            KeyboardUtils.showKeyboard(accountEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT, false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Re-checks the input on every edit, so the positive button follows what is currently typed.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Emptiness is tested after trimming, so input that is only spaces keeps the button
            // disabled.
            setPositiveEnabled(!isAccountEmpty() && isAccountValid());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    Animation.AnimationListener popupOutAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Intent it = new Intent(getHostActivity(), MainActivity.class);
            it.putExtra("launch_case", "login_page");
            getHostActivity().startActivity(it);
            getHostActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            getHostActivity().finish();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_email_check;
    }
    ///////////////////////////////////////////////////////////////////////////
    // init
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onContentViewCreated(View view) {
        // The no-argument Handler binds to the current thread's looper.
        handler = new Handler();
        accountEditText = (AccountEditText) view.findViewById(R.id.cet_login_account);
        accountEditText.setHintText(getResources().getString(R.string.str_account_hint));
        accountEditText.setSupportEmailAccount(true);
        // Treats the field as focused from the start, before any focus event arrives.
        editFocused = true;
        accountEditText.setEditOnFocucChangeListener(focusChangeListener);
        setPositiveText(getString(R.string.str_next_step));
        setNegativeText(getString(R.string.str_cancel));
        setTitleText(getString(R.string.str_email_check_title));

        accountEditText.getEditText().addTextChangedListener(textWatcher);

        // Prefill sources are applied in order and each later one overwrites the earlier: the
        // stored app account name, then the "phone" argument, then the saved
        // "pref_key_set_account" value.
        if (AppContext.getInstance().getAccount() != null) {
            accountEditText.setAccount(AppContext.getInstance().getAccountName());
        }

        if (getArguments() != null) {
            accountEditText.setAccount(getArguments().getString("phone"));
        }

        String hisAccount = StringUtils.nullToEmpty(AssistProviderQuery.queryAssistValue("pref_key_set_account"));
        if (!StringUtils.isEmpty(hisAccount)) {
            accountEditText.setAccount(hisAccount);
        }

        // The enter animation plays by default; only an argument bundle with need_anim set to
        // false skips it.
        if (getArguments() == null || getArguments().getBoolean("need_anim", true)) {
            Animation enterAnima = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_popup_in);
            enterAnima.setAnimationListener(popupInAnimationListener);
            rootView.setAnimation(enterAnima);
        }

        // Focus is requested only when prefill left the field empty.
        if (StringUtils.isEmpty(accountEditText.getEditText().getText().toString())) {
            accountEditText.requestFocus();
        }
    }


    boolean isAccountValid() {
        String account = accountEditText.getAccount().trim();
        return LoginHelper.isEmail(account) || LoginHelper.isValidFaceuid(account);
    }

    /**
     * Holds the untrimmed text last sent for checking.
     */
    String account;
    void checkAccount() {
        // Guards the click path separately from the text watcher, which may not have disabled the
        // button for the current text.
        if (!isAccountValid()) {
            return;
        }

        // Blocks repeat submits while the request is in flight. Each callback turns the button
        // back on unless the host activity is already gone.
        setPositiveEnabled(false);  //  deny click
        Logger.i("OSAccountCheckFragment", "start check account");
        account = accountEditText.getAccount();
        // The account is saved to the app context before the server answers, whatever the result.
        AppContext.getInstance().setAccount(account);
        Map<String, Object> params = new HashMap<>();
        // 账号
        params.put("phone", account);
        // Passing the main looper makes the listener callbacks run on the UI thread, where they
        // update views.
        HttpRequest checkAccountRequest = new HttpRequest(ApiUrls.isRegCheckUrl, params, Looper.getMainLooper());
        checkAccountRequest.setListener(checkAccountCallback);
        TaskRunner.execute(checkAccountRequest, "mail check");
    }

    HttpRequest.Listener checkAccountCallback = new HttpRequest.Listener() {
        @Override
        public void onSuccess(HttpRequest request, JSONObject response) {

            // The fragment may be detached by the time the response arrives; without a host
            // activity, no UI work is done.
            if (getHostActivity() == null) {
                return;
            }

            DeviceInfo.refresh();

            setPositiveEnabled(true);    //  allow click

            // 处理返回结果
            // 收起键盘
            KeyboardUtils.hideKeyboardForText(getHostActivity(), accountEditText.getEditText());
            // If "data" is missing, dataObject is null and the getString call below throws. The
            // catch turns that into onFailure(request, null), so ret stays -1 and a network error
            // is shown.
            JSONObject dataObject = response.optJSONObject("data");
            try {


                // Registration is read as the integer value of "isuser": "1" means registered, and
                // any other value means not registered.
                final boolean isAccountRegistered = (StringUtils.parseInt(dataObject.getString("isuser")) == 1);

                if (isAccountRegistered) {
                    //account 已经注册，直接跳转到 password 页面

                    Bundle bundle = new Bundle();
                    bundle.putString("account", accountEditText.getAccount());
                    LoginFragment loginFragment = new LoginFragment();
                    loginFragment.setArguments(bundle);
                    ((DialogCallback) getParentFragment()).onPageSwitch(false, EmailCheckFragment.this, loginFragment);
                } else {
                    //  此处说明是未注册的帐号

                    //判断账号类型
                    if (LoginHelper.isEmail(accountEditText.getAccount().trim())) {
                        // 跳转到注册界面

                        Bundle bundle = new Bundle();
                        bundle.putString("account", accountEditText.getAccount());
                        RegisterFragment registerFragment = new RegisterFragment();
                        registerFragment.setArguments(bundle);

                        ((DialogCallback) getParentFragment()).onPageSwitch(false, EmailCheckFragment.this, registerFragment);
                    } else {
                        // A non-email account that is not registered has no sign-up path here, so
                        // only an inline tip is shown and the page stays.
                        accountEditText.setTips(getString(R.string.str_faceu_id_not_register));
                    }
                }
                // Runs after every branch above, unless parsing threw first.
                AppContext.getInstance().setLoginFlags(false, false);
            } catch (Exception ex) {
                Logger.e("OSAccountCheckFragment", "login failed, " + ex.getMessage());
                // The null response makes handleCheckResult fall into its default network-error
                // branch.
                onFailure(request, null);
            }
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject response) {

            if (getHostActivity() == null) {
                return;
            }

            // -1 is kept when there is no response or no "ret" field, and it leads to the generic
            // network error.
            int ret = -1;
            if (null != response) {
                try {
                    ret = response.getInt("ret");
                    Logger.i("OSAccountCheckFragment", "ret:" + ret);
                } catch (JSONException excp) {
                    Logger.e("OSAccountCheckFragment" , "JSONException on get ret value, " + excp.getMessage());
                }
            }

            setPositiveEnabled(true);   //  allow click
            // The button is re-enabled before the result is handled, so the user can retry after
            // any outcome.
            handleCheckResult(ret, response);
        }

        @Override
        public void onSslError(HttpRequest request) {
            // Logged before the host check, so it is recorded even when the fragment is gone.
            Logger.e("OSAccountCheckFragment" , "onServerCertInvalid");

            if (getHostActivity() == null) {
                return;
            }

            setPositiveEnabled(true);  // allow click

            KeyboardUtils.hideKeyboardForText(getHostActivity(), accountEditText.getEditText());
            // Unlike other failures, a certificate problem gets its own "network is unsafe" dialog
            // and never reaches handleCheckResult.
            DialogConfig dialogConfig = new DialogConfig();
            dialogConfig.title = getString(R.string.str_network_is_unsafe);
            dialogConfig.confirmText = getString(R.string.str_ok);
            ((DialogCallback) getParentFragment()).showDialog(dialogConfig);
        }
    };

    @Override
    protected void onNegativeClick() {
        // 收起键盘
        KeyboardUtils.hideKeyboardForText(getHostActivity(), accountEditText.getEditText());
        Animation outAnim = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_popup_out);
        // Fill-after keeps the popup at its final off-screen state until the fragment is removed.
        outAnim.setFillAfter(true);
        rootView.startAnimation(outAnim);
        ((DialogCallback) getParentFragment()).onPopupOutStart();

        // Finishing and notifying the parent wait 300 ms, giving the exit animation time to run
        // before the view goes away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the delay; finishing it then would
                // fail.
                if (getHostActivity() == null) {
                    return;
                }
                finish();
                ((DialogCallback) getParentFragment()).onDismissed();
            }
        }, 300);
    }


    //  点击 next step
    @Override
    protected void onPositiveClick() {
        checkAccount();
    }

    /**
     * Reads the raw edit text rather than getAccount, trimming it so spaces alone count as empty.
     */
    boolean isAccountEmpty() {
        return StringUtils.isEmpty(accountEditText.getEditText().getText().toString().trim());
    }

    void handleCheckResult(int ret, JSONObject response) {
        // ret 1111 shows an invalid-format tip under the field. ret 1008 first tries a force
        // update and falls back to the network error. Every other code, including -1, gets the
        // network error.
        if (ret == 1111) {
            accountEditText.setTips(getString(R.string.str_invalid_email_format));
        } else if (1008 == ret) {

            // A true result means update info was found, so the error dialog is suppressed.
            boolean isForceUpdating = tryForceUpdate(response);
            if (!isForceUpdating) {
                showNetworkError();
            }
        } else {
            // 网络出错
            showNetworkError();
        }
    }

    /**
     * Walks response.data.config.server and config.update. Each missing object or zero "isnew"
     * returns false, which lets the caller show the network error instead.
     */
    boolean tryForceUpdate(JSONObject response) {
        // 强制升级开关在里面
        if (response == null) {
            return false;
        }

        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            Logger.e("OSAccountCheckFragment" , "can't get data obj");
            return false;
        }

        JSONObject config = data.optJSONObject("config");
        if (config == null) {
            Logger.e("OSAccountCheckFragment" , "can't get config obj");
            return false;
        }

        JSONObject server = config.optJSONObject("server");
        if (server == null) {
            Logger.e("OSAccountCheckFragment" , "can't get server obj");
            return false;
        }

        // parseInt of "isnew" decides the update: for example "0" means no update and returns
        // false, while "1" continues.
        boolean haveUpdate = StringUtils.parseInt(server.optString("isnew")) != 0;
        if (!haveUpdate) {
            return false;
        }

        // The update object is a sibling of "server" under config, not a child of it.
        JSONObject updateObj = config.optJSONObject("update");
        if (updateObj == null) {
            Logger.e("OSAccountCheckFragment" , "have update, but can't get update obj");
            return false;
        }

        try {
            int powerType = StringUtils.parseInt(updateObj.getString("power"));
            String picurl = updateObj.getString("picurl");
            String downloadUrl = updateObj.getString("downloadurl");

            final int POWER_TYPE_FORCE_ALL = 1;
            // Only power type 1 opens the force-update screen; the other fields are still
            // required, because a missing key throws and returns false.
            if (POWER_TYPE_FORCE_ALL == powerType) {
                Intent it = new Intent(getHostActivity(), ForceUpdateActivity.class);
                it.putExtra("pic_url", picurl);
                it.putExtra("downloadurl", downloadUrl);
                it.putExtra("cleartoken", 0);
                getHostActivity().startActivity(it);
            }

            // Returns true for any power type once all three fields are read, so the network error
            // stays hidden even when no screen was started.
            return true;
        } catch (Exception e) {
            Logger.e("OSAccountCheckFragment" , "get force update info faild, " + e.getMessage());
            return false;
        }
    }

    void showNetworkError() {
        // The keyboard is hidden so it does not cover the dialog.
        KeyboardUtils.hideKeyboardForText(getHostActivity(), accountEditText.getEditText());
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.title = getString(R.string.str_network_failed);
        dialogConfig.confirmText = getString(R.string.str_ok);
        dialogConfig.confirmClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // Clicking OK reopens the keyboard only if the field had focus. The calls around
                // it report the click to the tracing engine on entry and exit.
                if (editFocused) {
                    KeyboardUtils.showKeyboard(accountEditText.getEditText(), InputMethodManager.SHOW_IMPLICIT, true);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        };
        ((DialogCallback) getParentFragment()).showDialog(dialogConfig);
    }

}

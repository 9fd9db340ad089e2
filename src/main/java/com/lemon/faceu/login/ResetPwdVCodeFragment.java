/*
 * Drives a screen for entering a four-character verification code during a password reset, then
 * verifies it and logs the user in from the server's reply. On view creation it reads the phone,
 * password and start flag from the arguments, builds the countdown timer and calls
 * onPositiveClick, which starts a 30-second resend countdown. When the code view reports four
 * characters, submitCode posts them with loginCallback, which saves account data and then either
 * opens MainActivity or closes the surrounding flow. Failures shake the form and show an inline
 * error or a parent-hosted dialog, so the parent fragment must implement DialogCallback.
 */
package com.lemon.faceu.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.view.IdentifyCodeView;
import com.lemon.faceu.uimodule.widget.BaseFormFragment;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetPwdVCodeFragment extends BaseFormFragment {
    IdentifyCodeView identifyCodeView;
    TextView tipsText;
    String password;
    String phone;

    /**
     * Created in onContentViewCreated and started by each onPositiveClick; onDetach stops it so
     * ticks do not outlive the fragment.
     */
    CountdownTimer timer;
    String resendText;
    /**
     * Set when a resend countdown begins; onTick measures elapsed seconds from it, so it must be
     * set before the timer is started.
     */
    long lastSendTime;
    Button clearButton;
    Handler handler;
    Animation shakeAnimation;
    RelativeLayout contentLayout;


    /**
     * When true, a successful login launches MainActivity; when false, it only closes this
     * fragment and its FlowManagerFragment parent.
     */
    Boolean startActivity = true;
    /**
     * Lets the onPositiveClick call made during setup start the countdown without sending a
     * request; later button presses do send one.
     */
    Boolean skipFirstSend = true;

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_reset_pwd_vcode;
    }

    @Override
    protected void onContentViewCreated(View view) {
        Logger.d("ResetPwdVCodeFragment", "initView");
        handler = new Handler();
        identifyCodeView = (IdentifyCodeView) view.findViewById(R.id.icv_reset_pwd_vcode);
        identifyCodeView.setCodeCallback(codeCallback);

        tipsText = (TextView) view.findViewById(R.id.tv_reset_pwd_vcode_tips);

        // Posting defers the focus request until after the current layout pass, when the code view
        // can take focus.
        handler.post(new Runnable() {
            public void run() {
                identifyCodeView.requestFocus();
            }
        });
        clearButton = (Button) view.findViewById(R.id.btn_reset_pwd_clear);
        clearButton.setOnClickListener(clearClickListener);
        contentLayout = (RelativeLayout) view.findViewById(R.id.rl_reset_pwd_vcode_content);
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Spaces are stripped so the number sent in both requests and saved with the account
            // is in one compact form.
            phone = bundle.getString("phone").replace(" ", "");
            password = bundle.getString("password");
            startActivity = bundle.getBoolean("start_activity", true);
        }

        this.setTitleText(this.getString(R.string.str_identifying_code));
        this.setNegativeText(this.getString(R.string.str_prev_step));
        resendText = this.getString(R.string.str_resend_identify_code);

        timer = new CountdownTimer(Looper.getMainLooper(), timerListener);
        // Runs the resend logic once at setup, which disables the button and shows the countdown;
        // skipFirstSend keeps it from sending.
        this.onPositiveClick();
    }

    @Override
    public void onDetach() {
        Logger.d("ResetPwdVCodeFragment", "onDetach");
        // Stopping here keeps onTick from calling getString or the button setters after the
        // fragment has left its activity.
        timer.stop();
        super.onDetach();
    }

    View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            identifyCodeView.clear();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    IdentifyCodeView.CodeCallback codeCallback = new IdentifyCodeView.CodeCallback() {

        // Uses the phone from the arguments and reports the click to statistics before sending;
        // the reply goes to loginCallback on the main looper.
        public void submitCode(String code) {
            showProgress();
            tipsText.setVisibility(View.INVISIBLE);
            StatisticsManager.peekInstance().reportTo("login_click_next_step_after_fill_in_identifying_code", ReportType.FACEU, ReportType.TOUTIAO);

            String url = ApiUrls.verifyPwdCodeUrl;
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("councode", "86");
            params.put("phone", phone);
            params.put("vcode", code);
            HttpRequest request = new HttpRequest(url, params, Looper.getMainLooper());
            request.setListener(loginCallback);
            TaskRunner.execute(request, "confirm_scene");
        }

        @Override
        public void onCodeChanged(String code) {

            // Submission is automatic once exactly four characters are present; any other length
            // hides the error tip and resets the clear button to gray.
            if (code.length() == 4) {
                submitCode(code);
            } else {
                tipsText.setVisibility(View.INVISIBLE);
                clearButton.setBackgroundResource(R.drawable.pull_down_clear_gray);
            }
        }
    };

    HttpRequest.Listener loginCallback = new HttpRequest.Listener() {

        @Override
        public void onSuccess(HttpRequest req, JSONObject resp) {

            // The reply can arrive after the fragment has detached, so a null activity means there
            // is nothing left to update.
            if (getActivity() == null) {
                return;
            }
            hideProgress();
            JSONObject data = resp.optJSONObject("data");
            try {
                String uid = data.getString("uid");
                String token = data.getString("token");
                String nickname = data.getString("nickname");
                String faceId = data.getString("faceid");
                String key = data.getString("key");
                String modifyTime = data.getString("picfile");
                String videoModifyTime = data.getString("vfile");
                // A value of 1 means true; any other parsed value, for example 0, gives false.
                boolean ignoreFriend = StringUtils.parseInt(data.getString("ignorefrd")) == 1;
                int sex = StringUtils.parseInt(data.getString("sex"));
                int mengFrdStatus = data.getInt("mengfrdstatus");
                int likeCount = data.optInt("likecount", 0);
                String isFigure = data.optString("figure");
                AppContext.getInstance().saveAccountInfo(uid, phone, faceId, phone, sex, token, nickname, isFigure, key, modifyTime, videoModifyTime, ignoreFriend, mengFrdStatus, likeCount);
                AppContext.getInstance().setLoginFlags(false, false);
            } catch (Exception e) {
                Logger.e("ResetPwdVCodeFragment", "login failed, " + e.getMessage());
                onFailure(req, null);
                return;
            }
            Logger.i("ResetPwdVCodeFragment", "login success, sendscore:%s, recvscore:%s",
                    data.optString("sendscore"), data.optString("revscore"));
            // On this path the account is saved already, so both branches close this fragment.
            if (startActivity) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            } else {
                showTips(getString(R.string.str_reset_password_success), getResources().getColor(R.color.app_success_tips), 2000, R.drawable.camera_ic_save_success);
                KeyboardUtils.hideKeyboardForView(getActivity(), rootView);
                finish();
                ((FlowManagerFragment) getParentFragment()).finish();
            }
        }

        @Override
        public void onFailure(HttpRequest req, JSONObject resp) {

            if (getActivity() == null) {
                return;
            }
            hideProgress();

            contentLayout.startAnimation(shakeAnimation);
            // Stays -1 when there is no response body, as in the parse-failure path from
            // onSuccess, so the dialog branch is taken.
            int ret = -1;
            if (resp != null) {
                ret = resp.optInt("ret", -1);
            }

            // Server code 3004 is handled inline: the tip text, warning colors and a red clear
            // button let the user retype without a dialog.
            if (3004 == ret) {
                tipsText.setText("验证码错误");
                tipsText.setVisibility(View.VISIBLE);
                identifyCodeView.showWarningColor();
                clearButton.setBackgroundResource(R.drawable.pull_down_clear_red);
            } else {
                KeyboardUtils.hideKeyboardForText(getActivity(), identifyCodeView.getActivityEdit());

                BaseFormFragment.DialogConfig config = new BaseFormFragment.DialogConfig();
                config.title = getString(R.string.str_network_failed);
                config.confirmText = getString(R.string.str_ok);
                config.confirmClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTraceEngine.onClickEventEnter(v, this);
                        identifyCodeView.requestFocus();
                        NBSEventTraceEngine.onClickEventExit();
                    }
                };
                ((DialogCallback) getParentFragment()).showDialog(config);
            }
        }

        @Override
        public void onSslError(HttpRequest req) {

            if (getActivity() == null) {
                return;
            }
            hideProgress();

            // Shows a dialog without a click listener, so the code view does not get focus back as
            // it does in onFailure.
            BaseFormFragment.DialogConfig config = new BaseFormFragment.DialogConfig();
            config.title = getString(R.string.str_network_is_unsafe);
            config.confirmText = getString(R.string.str_ok);
            ((DialogCallback) getParentFragment()).showDialog(config);
        }
    };

    /**
     * The resend request's result is ignored; the countdown alone decides when the user may ask
     * again.
     */
    HttpRequest.Listener noopCallback = new HttpRequest.Listener() {

        @Override
        public void onSuccess(HttpRequest req, JSONObject resp) {

        }

        @Override
        public void onFailure(HttpRequest req, JSONObject resp) {

        }

        @Override
        public void onSslError(HttpRequest req) {

        }
    };


    CountdownTimer.TimerListener timerListener = new CountdownTimer.TimerListener() {

        @Override
        public void onTick() {

            // Whole seconds since the last send; integer division floors, so 12,400 ms gives 12.
            long intervalSec = (System.currentTimeMillis() - lastSendTime) / 1000;
            // Ticks come every 500 ms, so the countdown text runs from 30 down to 0, and once more
            // than 30 full seconds have passed the button is re-enabled and the timer stopped.
            if (intervalSec > 30) {
                setPositiveText(getString(R.string.str_resend));
                setPositiveEnabled(true);
                timer.stop();
            } else {
                // With 12 seconds elapsed the label is 18 followed by the resend text.
                setPositiveText(30 - intervalSec + resendText);
            }
        }
    };

    @Override
    protected void onNegativeClick() {
        // Closes this step and then asks the parent to go back, which requires the parent to
        // implement DialogCallback.
        finish();
        ((DialogCallback) getParentFragment()).onBackRequested();
    }

    @Override
    protected void onPositiveClick() {
        // Shows the full 30 at once rather than waiting up to 500 ms for the first tick.
        this.setPositiveText("30" + resendText);
        this.setPositiveEnabled(false);
        lastSendTime = System.currentTimeMillis();
        // A zero delay fires the first tick at once, which then repeats every 500 ms.
        timer.start(0L, 500L);

        // The first code was already requested by the previous page
        if (skipFirstSend) {
            skipFirstSend = false;
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("councode", "86");
            params.put("phone", phone);
            // The password from the arguments is sent as a salted MD5 rather than as typed; the
            // phone comes from the arguments as in submitCode.
            params.put("pwd", CommonUtils.saltedMd5(password));
            HttpRequest request = new HttpRequest(ApiUrls.getPwdCodeUrl, params, Looper.getMainLooper());
            request.setListener(noopCallback);

            TaskRunner.execute(request, "get_vcode");
            Logger.i("ResetPwdVCodeFragment", "start get password code");
        }
    }

}

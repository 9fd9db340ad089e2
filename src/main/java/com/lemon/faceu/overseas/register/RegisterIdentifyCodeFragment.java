/*
 * Runs the mail sign-up step where the user enters the verification code sent by mail. Typing a
 * fourth character makes codeCallback submit the code, and vcodeCallback handles the reply in one
 * of three ways: it flags a wrong code in place, shows a dialog through the parent fragment (cast
 * to DialogCallback), or on success hands account, password and the returned regtoken to
 * RegisterSetIdFragment after an exit animation. The positive button also serves as a 30-second
 * resend countdown, driven by countDownTimer and startTime, and onDetach stops that timer. Each
 * outcome of the check is reported as a login-result event.
 */
package com.lemon.faceu.overseas.register;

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
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.view.IdentifyCodeView;
import com.lemon.faceu.uimodule.widget.BaseFormFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterIdentifyCodeFragment extends BaseFormFragment{
    IdentifyCodeView identifyCodeView;
    TextView tipsView;
    RelativeLayout contentLayout;
    Handler handler;
    String account;
    String password;
    String resendText;
    Button clearButton;

    /**
     * Wall-clock millis of the last onPositiveClick, and 0 until that method first runs; onTick
     * counts elapsed seconds from it, and onPositiveClick uses the 0 to recognise its first call.
     */
    long startTime;
    CountdownTimer countDownTimer;
    Animation shakeAnimation;

    View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            identifyCodeView.clear();
            NBSEventTraceEngine.onClickEventExit();
        }
    };


    /**
     * Receives every change of the code view's text and decides whether to submit, reset the
     * warning look, or show or hide the clear button.
     */
    IdentifyCodeView.CodeCallback codeCallback = new IdentifyCodeView.CodeCallback() {
        @Override
        public void onCodeChanged(String code) {
            // Only exactly four characters submits; any other length hides the tip and puts the
            // clear button back to gray, undoing the red look that onFailure sets for a wrong
            // code.
            if (4 == code.length()) {
                submitCode(code);
            } else {
                tipsView.setVisibility(View.INVISIBLE);
                clearButton.setBackgroundResource(R.drawable.pull_down_clear_gray);

            }

            // The clear button shows only while there is something to clear, including right after
            // a four-character submit.
            if(code.length() == 0) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }

        public void submitCode(String code) {
            showProgress();
            tipsView.setVisibility(View.INVISIBLE);

            Map<String, Object> paramMap = new HashMap<>();
            // The address sent is the account name held in AppContext, not the account argument of
            // this fragment.
            paramMap.put("mailaddr", AppContext.getInstance().getAccountName());
            paramMap.put("vcode", code);
            HttpRequest httpRequest = new HttpRequest(ApiUrls.mailRegVerifyUrl, paramMap, Looper.getMainLooper());
            httpRequest.setListener(vcodeCallback);
            TaskRunner.execute(httpRequest, "confirm_scene");
        }
    };

    /**
     * Handles the verify reply; onSuccess also routes non-zero ret and a missing regtoken into
     * onFailure, so each failing path ends there.
     */
    HttpRequest.Listener vcodeCallback = new HttpRequest.Listener() {
        @Override
        public void onSslError(HttpRequest request) {
            // Returning early once the fragment has no activity keeps a late reply from touching
            // views or calling getString after the screen is gone.
            if (getActivity() == null) {
                return;
            }

            hideProgress();
            DialogConfig config = new DialogConfig();
            config.title = getString(R.string.str_network_is_unsafe);
            config.confirmText = getString(R.string.str_ok);
            ((DialogCallback) getParentFragment()).showDialog(config);
            reportLoginResult("authentication_failed", "login_via_mail");
        }

        @Override
        public void onSuccess(HttpRequest request, JSONObject responseJson) {
            if (getActivity() == null)
                return;

            hideProgress();

            // A response without ret reads as -1, so only an explicit 0 counts as success.
            int ret = responseJson.optInt("ret", -1);
            if (0 != ret) {
                onFailure(request, responseJson);
                return;
            }

            JSONObject dataJson = responseJson.optJSONObject("data");
            String regtoken = null;
            try {
                // A missing data object makes dataJson null and the call throw
                // NullPointerException, and a missing regtoken throws JSONException; both land in
                // the catch and count as failure.
                regtoken = dataJson.getString("regtoken");
            } catch (Exception e) {
                Logger.e("OSRegVCodeFragment", "get vcode failed, " + e.getMessage());
                onFailure(request, responseJson);
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("account", account);
            bundle.putString("password", password);
            bundle.putString("regtoken", regtoken);
            RegisterSetIdFragment setIdFragment = new RegisterSetIdFragment();
            setIdFragment.setArguments(bundle);

            // The page switch waits for the exit animation: onAnimationEnd calls onPageSwitch with
            // this fragment and the new one, after dismissForm has already run.
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_register_content_out);
            contentLayout.startAnimation(animation);
            dismissForm();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ((DialogCallback) getParentFragment()).onPageSwitch(false, RegisterIdentifyCodeFragment.this, setIdFragment);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            reportLoginResult("successed", "login_via_mail");
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject responseJson) {
            if (getActivity() == null) {
                return;
            }

            hideProgress();

            // The content shakes on every failure, whether the code was wrong or the request
            // failed.
            contentLayout.startAnimation(shakeAnimation);
            int ret = -1;
            if (null != responseJson) {
                ret = responseJson.optInt("ret", -1);
            }

            // Server code 3004 is shown inline as a wrong code, with warning colors and the red
            // clear button; any other ret, including -1 from a null or ret-less response, opens a
            // network-failure dialog instead.
            if (3004 == ret) {
                tipsView.setText("验证码错误");
                tipsView.setVisibility(View.VISIBLE);
                identifyCodeView.showWarningColor();
                clearButton.setBackgroundResource(R.drawable.pull_down_clear_red);
            } else {
                DialogConfig config = new DialogConfig();
                config.title = getString(R.string.str_network_failed);
                config.confirmText = getString(R.string.str_ok);
                ((DialogCallback) getParentFragment()).showDialog(config);
            }
            reportLoginResult("failed", "login_via_mail");
        }
    };

    /**
     * Updates the resend countdown on each tick until more than 30 seconds have passed since
     * startTime.
     */
    CountdownTimer.TimerListener timerCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {

            // Elapsed whole seconds, truncated: 12.7 s after startTime gives 12, and the label
            // reads "18" followed by resendText, because 30 - time is computed before it is joined
            // to the string.
            long time = System.currentTimeMillis();
            time -= startTime;
            time /= 1000;
            // At exactly 30 seconds the label shows 0; the first tick past 30 switches to the
            // plain resend text, enables the button and stops the timer.
            if (time > 30) {
                setPositiveText(getString(R.string.str_resend));
                setPositiveEnabled(true);
                countDownTimer.stop();
                return;
            }

            setPositiveText(30 - time + resendText);
        }
    };

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_register_identifying_code;
    }

    @Override
    protected void onContentViewCreated(View rootView) {
        Logger.d("OSRegVCodeFragment", "initView");
        // The focus request is posted rather than made at once, so it runs on a later turn of the
        // looper after the view setup below.
        handler = new Handler();

        identifyCodeView = (IdentifyCodeView)rootView.findViewById(R.id.icv_identify_code);
        identifyCodeView.setCodeCallback(codeCallback);
        tipsView = (TextView) rootView.findViewById(R.id.tv_identify_code_tips);
        tipsView.setVisibility(View.VISIBLE);
        tipsView.setText(R.string.str_vcode_sent_to_mail);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.rl_identify_code_content);
        handler.post(new Runnable() {
            @Override
            public void run() {
                identifyCodeView.requestFocus();
            }
        });

        clearButton = (Button)rootView.findViewById(R.id.btn_register_identify_clear);
        clearButton.setOnClickListener(clearClickListener);
        clearButton.setVisibility(View.GONE);

        // Without arguments, account and password stay null.
        Bundle arguments = getArguments();
        if (null != arguments) {
            account = arguments.getString("account");
            password = arguments.getString("password");
        }

        setTitleText(getString(R.string.str_identifying_code));
        setNegativeText(getString(R.string.str_prev_step));
        resendText = getString(R.string.str_resend_identify_code);
        // The timer and the shake animation have to exist before the onPositiveClick call below,
        // because that call starts the timer.
        countDownTimer = new CountdownTimer(Looper.getMainLooper(), timerCallback);
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        // Starts the first countdown as if the button had been pressed; because startTime is still
        // 0, no new code is requested.
        onPositiveClick();
    }

    @Override
    public void onDetach() {
        Logger.d("OSRegVCodeFragment", "onDetach");
        // Stopping the timer keeps onTick from calling getString and the button setters after the
        // fragment has left its activity.
        countDownTimer.stop();
        super.onDetach();
    }

    @Override
    protected void onNegativeClick() {
        finish();
        ((DialogCallback) getParentFragment()).onBackRequested();
    }

    @Override
    protected void onPositiveClick() {
        // The label starts at 30 to match the limit checked in onTick, and the button stays
        // disabled until that limit passes.
        setPositiveText("30" + resendText);
        setPositiveEnabled(false);

        // Only the call from onContentViewCreated (startTime still 0) skips the request, since the
        // sign-up step has just sent the code; every later press asks for a new one.
        if (0 != startTime) {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("mailaddr", account);
            paramMap.put("pwd", CommonUtils.saltedMd5(password));
            // No listener is attached to this resend request, unlike the verify request, so its
            // reply does not change the screen.
            TaskRunner.execute(new HttpRequest(ApiUrls.mailRegSubmitUrl, paramMap, Looper.getMainLooper()), "get_vcode");
        }
        // The countdown restarts from now on every press, whether or not a request was sent.
        startTime = System.currentTimeMillis();
        countDownTimer.start(0, 500);
    }

    /**
     * Sends one login_return_result event to three report targets, with status as result and value
     * as enter_from.
     */
    private void reportLoginResult(String status, String value) {
        Map<String,String> customMap = new HashMap<>();
        customMap.put("result", status);
        customMap.put("enter_from", value);
        StatisticsManager.peekInstance().reportTo("login_return_result", customMap, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM});
    }
}

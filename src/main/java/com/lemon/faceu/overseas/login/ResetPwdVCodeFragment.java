/*
 * Second step of resetting a password by email: the user enters the verification code that was
 * mailed to them. When the view is created, the fragment reads the account, password and
 * start_activity flag from its arguments. It then starts a 30-second resend countdown without
 * sending a request, because the code was already sent before this screen opened. As soon as four
 * characters are typed, the code is posted to the verify URL. On success the returned account data
 * is saved, and the fragment either opens the main activity or shows a tip and closes the parent
 * flow. After the countdown ends, the resend button posts the email and the salted-MD5 password to
 * the submit URL to request a new code. Going back and showing dialogs are handled by the parent
 * fragment, which is cast to DialogCallback or FlowManagerFragment.
 */
package com.lemon.faceu.overseas.login;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 验证验证码
 */
public class ResetPwdVCodeFragment extends BaseFormFragment {

    private final static String TAG = "OSResetPwdVCodeFragment";

    TextView tipsText;
    IdentifyCodeView codeView;
    Button clearButton;
    RelativeLayout contentLayout;
    Animation shakeAnim;
    String email, password;
    CountdownTimer ticker;
    long sendTime;
    String resendText;

    /**
     * Defaults to true when no arguments or no start_activity key are given; it decides whether a
     * successful verification opens the main activity or just finishes the flow.
     */
    Boolean startActivityOnSuccess = true;

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_reset_pwd_vcode;
    }

    Handler handler;

    // 是否第一次请求，第一次进入不需要发验证码
    Boolean firstRequest = true;

    @Override
    protected void onContentViewCreated(View rootView) {
        Logger.d(TAG, "initView");
        // The handler is created on the UI thread, so the focus request posted below runs after
        // the current view setup finishes.
        handler = new Handler();

        codeView = rootView.findViewById(R.id.icv_reset_pwd_vcode);
        codeView.setCodeCallback(codeInputListener);

        tipsText = rootView.findViewById(R.id.tv_reset_pwd_vcode_tips);
        tipsText.setVisibility(View.VISIBLE);
        tipsText.setText(R.string.str_vcode_sent_to_mail);

        handler.post(new Runnable() {
            @Override
            public void run() {
                codeView.requestFocus();
            }
        });

        clearButton = rootView.findViewById(R.id.btn_reset_pwd_clear);
        clearButton.setOnClickListener(clearClickListener);
        contentLayout = rootView.findViewById(R.id.rl_reset_pwd_vcode_content);
        shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

        Bundle bdl = getArguments();

        if (bdl != null) {
            // When arguments exist they must contain "account"; a missing key gives null and the
            // replace call throws. Spaces are stripped from the address before it is used in
            // requests.
            email = bdl.getString("account").replace(" ", "");
            password = bdl.getString("password");
            startActivityOnSuccess = bdl.getBoolean("start_activity", true);
        }

        setTitleText(getString(R.string.str_identifying_code));
        setNegativeText(getString(R.string.str_prev_step));
        resendText = getString(R.string.str_resend_identify_code);

        // The ticker runs on the main looper, so onTick can update the button text directly.
        ticker = new CountdownTimer(Looper.getMainLooper(), tickListener);

        // The same method serves the resend button; here firstRequest is still true, so it only
        // starts the countdown.
        onPositiveClick(); // 启动重发倒计时，首次不请求验证码
    }

    @Override
    public void onDetach() {
        Logger.d(TAG, "onDetach");
        // Stopping the ticker here keeps onTick from updating the button after the fragment is
        // detached.
        ticker.stop();
        super.onDetach();
    }

    View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            codeView.clear();
        }
    };

    IdentifyCodeView.CodeCallback codeInputListener = new IdentifyCodeView.CodeCallback() {
        @Override
        public void onCodeChanged(String text) {
            // For example, with three characters the tip is hidden and the clear button turns
            // gray; typing the fourth submits right away, with no separate confirm step.
            if (text.length() == 4) {
                submitCode(text);
            } else {
                tipsText.setVisibility(View.INVISIBLE);
                clearButton.setBackgroundResource(R.drawable.pull_down_clear_gray);
            }
        }

        public void submitCode(String code) {

            showProgress();
            tipsText.setVisibility(View.INVISIBLE);


            StatisticsManager.peekInstance().reportTo("login_click_next_step_after_fill_in_identifying_code",
                    ReportType.FACEU, ReportType.TOUTIAO);


            String url = ApiUrls.mailResetPwdVerifyUrl;

            Map<String, Object> params = new HashMap<>();
            params.put("mailaddr", email);
            params.put("vcode", code);

            HttpRequest request = new HttpRequest(url, params, Looper.getMainLooper());
            request.setListener(loginCallback);
            TaskRunner.execute(request, "confirm_scene");
        }
    };

    @Override
    protected void onNegativeClick() {
        // The fragment finishes itself before asking the parent to go back.
        finish();
        ((DialogCallback) getParentFragment()).onBackRequested();
    }

    @Override
    protected void onPositiveClick() {
        // The button is disabled at once and sendTime is recorded; onTick measures the remaining
        // seconds from that time.
        setPositiveText("30" + resendText);
        setPositiveEnabled(false);
        sendTime = System.currentTimeMillis();
        ticker.start(0, 1000 / 2);

        // Only the call from onContentViewCreated returns here; later taps on resend go on to
        // request a new code.
        if (firstRequest) {
            firstRequest = false;
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("mailaddr", email);
        // The new password is sent only as the value from saltedMd5.
        params.put("pwd", CommonUtils.saltedMd5(password));

        HttpRequest request = new HttpRequest(ApiUrls.mailResetPwdSubmitUrl, params, Looper.getMainLooper());
        request.setListener(sendCodeCallback);
        TaskRunner.execute(request, "get_vcode");
        Logger.i(TAG, "start get password code");
    }

    HttpRequest.Listener loginCallback = new HttpRequest.Listener() {
        @Override
        public void onSuccess(HttpRequest request, JSONObject jsonData) {
            // If getActivity() is null, the response is dropped without touching any view.
            if (getActivity() == null) {
                return;
            }

            hideProgress();

            // If "data" is absent, data is null and the first getString throws. Any missing key
            // also makes getString throw a JSONException. Both cases are caught below and routed
            // to onFailure with null, which shows the network-failure dialog.
            JSONObject data = jsonData.optJSONObject("data");

            try {

                String userId = data.getString("uid");
                String token = data.getString("token");
                String nickname = data.getString("nickname");
                String faceId = data.getString("faceid");
                String dataKey = data.getString("key");
                String avatarUrl = data.getString("picfile");
                String hdAvatarUrl = data.getString("vfile");
                // "1" gives true; any other value gives false.
                boolean autoAddFrd = StringUtils.parseInt(data.getString("ignorefrd")) == 1;
                int sex = StringUtils.parseInt(data.getString("sex"));

                // 获取invite status
                int updateInviteStatus = data.getInt("mengfrdstatus");
                int likeCount = data.optInt("likecount", 0);
                String signature = data.optString("figure");


                AppContext.getInstance()
                        .saveAccountInfo(userId, email, faceId, "", sex, token,
                                nickname, signature, dataKey, avatarUrl, hdAvatarUrl, autoAddFrd, updateInviteStatus, likeCount);
                AppContext.getInstance().setLoginFlags(false, false);

            } catch (Exception e) {
                Logger.e(TAG, "login failed, " + e.getMessage());
                onFailure(request, null);
                return;
            }

            Logger.i(TAG, "login success, sendscore:%s, recvscore:%s", data.optString("sendscore"), data.optString("revscore"));

            // With start_activity true, the main activity opens with a fade. Otherwise a success
            // tip is shown, the keyboard is hidden, and both this fragment and the parent flow
            // finish.
            if (startActivityOnSuccess) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            } else {
                showTipsFromHost(getString(R.string.str_reset_password_success),
                        getResources().getColor(R.color.app_success_tips),
                        2000,
                        R.drawable.camera_ic_save_success);
                KeyboardUtils.hideKeyboardForView(getActivity(), rootView);
                finish();
                ((FlowManagerFragment)getParentFragment()).finish();
            }
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject jsonData) {
            if (getActivity() == null) {
                return;
            }
            hideProgress();
            contentLayout.startAnimation(shakeAnim);

            // err stays -1 when jsonData is null, as in the parse-failure path of onSuccess.
            int err = -1;
            if (jsonData != null) {
                err = jsonData.optInt("ret", -1);
            }

            // ret 3004 keeps the user on the code field: it shows an inline error, turns the field
            // and clear button red, and leaves the keyboard up. Any other value hides the keyboard
            // and shows a dialog whose confirm button puts focus back on the code view.
            if (3004 == err) {
                tipsText.setText("验证码错误");
                tipsText.setVisibility(View.VISIBLE);
                codeView.showWarningColor();
                clearButton.setBackgroundResource(R.drawable.pull_down_clear_red);
            } else {
                KeyboardUtils.hideKeyboardForText(getActivity(), codeView.getActivityEdit());

                DialogConfig config = new DialogConfig();
                config.title = getString(R.string.str_network_failed);
                config.confirmText = getString(R.string.str_ok);
                config.confirmClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        codeView.requestFocus();
                    }
                };

                ((DialogCallback) getParentFragment()).showDialog(config);
            }
        }

        @Override
        public void onSslError(HttpRequest request) {
            // An SSL error only hides the progress and shows the unsafe-network dialog, without
            // the shake animation.
            if (getActivity() == null) {
                return;
            }
            hideProgress();
            DialogConfig config = new DialogConfig();
            config.title = getString(R.string.str_network_is_unsafe);
            config.confirmText = getString(R.string.str_ok);

            ((DialogCallback) getParentFragment()).showDialog(config);
        }
    };

    CountdownTimer.TimerListener tickListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // elapse is in whole seconds. At 12.7 s it is 12, so the button shows "18" plus
            // resendText. At 30.4 s it is 30 and shows "0". Once it exceeds 30, the button becomes
            // "resend", is enabled, and the ticker stops.
            long elapse = (System.currentTimeMillis() - sendTime) / 1000;

            if (elapse > 30) {
                setPositiveText(getString(R.string.str_resend));
                setPositiveEnabled(true);
                ticker.stop();
            } else {
                setPositiveText(30 - elapse + resendText);
            }
        }
    };


    /**
     * The result of a resend request changes nothing on screen; the countdown started in
     * onPositiveClick runs either way.
     */
    HttpRequest.Listener sendCodeCallback = new HttpRequest.Listener() {
        @Override
        public void onSuccess(HttpRequest request, JSONObject jsonData) {
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject jsonData) {
        }

        @Override
        public void onSslError(HttpRequest request) {
        }
    };
}

/*
 * Screen for entering a four-character verification code for a phone number, hosted inside a
 * parent flow fragment. Arguments supply the phone, uid and token. Typing the fourth character
 * sends a verify request, whose callback either publishes a ChangePhoneEvent and closes this
 * fragment and its parent, or shakes the form and shows an error. The positive button doubles as a
 * resend button: each press starts a 30-second countdown driven by a CountdownTimer on the main
 * looper, and every press after the first also sends a resend request. Dialogs go through the
 * parent fragment, which must implement DialogCallback.
 */
package com.lemon.faceu.uimodule.widget;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.download.ResendVcodeRequest;
import com.lemon.faceu.common.download.VerifyPhoneVCodeWithoutLoginScene;
import com.lemon.faceu.common.events.ChangePhoneEvent;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.view.IdentifyCodeView;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class VerifyPhoneVcodeFragment extends BaseFormFragment {
    private static final String TAG = "VerifyChangePhoneFragmentWithoutLogin";
    /**
     * Shown in the title and copied into the ChangePhoneEvent on success.
     */
    String phone;
    /**
     * Sent with both the verify request and the resend request.
     */
    String token;
    Handler handler;
    RelativeLayout contentLayout;
    TextView tipsView;
    IdentifyCodeView codeView;
    Button clearButton;
    Animation shakeAnimation;
    String resendText;

    CountdownTimer countdownTimer;
    /**
     * Wall-clock time of the last positive press; onTick measures the countdown from it rather
     * than counting ticks.
     */
    long lastSendTime;

    VerifyPhoneVCodeWithoutLoginScene verifyRequest;
    ResendVcodeRequest resendRequest;

    /**
     * False until onPositiveClick first runs; that first run comes from onContentViewCreated and
     * only starts the countdown.
     */
    boolean hasSentCode = false;

    String mUid;

    View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            codeView.clear();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    IdentifyCodeView.CodeCallback codeCallback = new IdentifyCodeView.CodeCallback() {
        @Override
        public void onCodeChanged(String code) {
            // Exactly four characters submits at once; any other length, including after a clear,
            // hides the error tip and turns the clear button back to gray.
            if (code.length() == 4) {
                submitCode(code);
            } else {
                tipsView.setVisibility(View.INVISIBLE);
                clearButton.setBackgroundResource(R2.DrawableResources.pull_down_clear_gray);
            }
        }

        // Creates a new verifyRequest for each full code; the progress indicator stays until
        // verifyCallback hides it.
        public void submitCode(String code) {
            showProgress();
            tipsView.setVisibility(View.INVISIBLE);


            verifyRequest = new VerifyPhoneVCodeWithoutLoginScene(mUid, token, code, verifyCallback);
            verifyRequest.start();
        }
    };


    VerifyPhoneVCodeWithoutLoginScene.VerifyPhoneVCodeWithoutLoginCallback verifyCallback = new VerifyPhoneVCodeWithoutLoginScene.VerifyPhoneVCodeWithoutLoginCallback() {
        @Override
        public void onResult(boolean succ, int errCode) {
            if (succ) {
                // Results can arrive after the fragment is detached; this check keeps the code
                // from touching views or resources then.
                if (getActivity() == null) {
                    return;
                }
                hideProgress();
                KeyboardUtils.hideKeyboardForView(getActivity(), rootView);
                ChangePhoneEvent changePhoneEvent = new ChangePhoneEvent();
                changePhoneEvent.phone = phone;
                EventPool.getInstance().publish(changePhoneEvent);
                // Closes this step and then the whole flow; getParentFragment must be a
                // FlowManagerFragment, or the cast below throws.
                finish();
                ((FlowManagerFragment) getParentFragment()).finish();
            } else {
                if (getActivity() == null) {
                    return;
                }
                hideProgress();
                contentLayout.startAnimation(shakeAnimation);
                // Error code 3023 gets an inline message, a warning color and a red clear button;
                // every other code shows the network-failure dialog.
                if (3023 == errCode) {
                    tipsView.setText("验证码错误");
                    tipsView.setVisibility(View.VISIBLE);
                    codeView.showWarningColor();
                    clearButton.setBackgroundResource(R2.DrawableResources.pull_down_clear_red);
                } else {
                    KeyboardUtils.hideKeyboardForText(getActivity(), codeView.getActivityEdit());
                    DialogConfig config = new DialogConfig();
                    config.title = getString(R2.StringResources.str_network_failed);
                    config.confirmText = getString(R2.StringResources.str_ok);
                    // Closing the dialog returns focus to the code field, whose keyboard was
                    // hidden above.
                    config.confirmClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTraceEngine.onClickEventEnter(v, this);
                            codeView.requestFocus();
                            NBSEventTraceEngine.onClickEventExit();
                        }
                    };
                    ((DialogCallback) getParentFragment()).showDialog(config);
                }
            }
        }

        @Override
        public void onServerCertInvalid() {
            Logger.e(TAG, "onServerCertInvalid");
            // Same detached check as in onResult, because this can also arrive late.
            if (getActivity() == null) {
                return;
            }

            hideProgress();
            DialogConfig config = new DialogConfig();
            config.title = getString(R2.StringResources.str_network_is_unsafe);
            config.confirmText = getString(R2.StringResources.str_ok);
            ((DialogCallback)getParentFragment()).showDialog(config);
        }
    };

    CountdownTimer.TimerListener timerCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // Example: a press 12.4 s ago gives delta 12 and a label of 18 followed by the resend
            // text; once delta passes 30, for example at 31, the button is re-enabled and the
            // timer is stopped.
            long now = System.currentTimeMillis();
            long delta = (now - lastSendTime) / 1000;
            if (delta > 30) {
                setPositiveText(getString(R2.StringResources.str_resend));
                setPositiveEnabled(true);
                countdownTimer.stop();
            } else {
                setPositiveText((30 - delta) + resendText);
            }
        }
    };

    ResendVcodeRequest.Callback resendCallback = new ResendVcodeRequest.Callback() {

        @Override
        public void onResult(boolean succ, int errCode) {
            // Success only logs; the countdown already restarted when the button was pressed.
            if (succ) {
                Logger.i(TAG, "get phone vcode again success");
            } else {
                Logger.i(TAG, "get phone vcode again failed");
                if (getActivity() == null) {
                    return;
                }
                DialogConfig config = new DialogConfig();
                config.title = getString(R2.StringResources.str_network_failed);
                config.confirmText = getString(R2.StringResources.str_ok);
                ((DialogCallback) getParentFragment()).showDialog(config);
            }
        }

        @Override
        public void onServerCertInvalid() {
            Logger.e(TAG, "onServerCertInvalid");
            if (getActivity() == null) {
                return;
            }

            DialogConfig config = new DialogConfig();
            config.title = getString(R2.StringResources.str_network_is_unsafe);
            config.confirmText = getString(R2.StringResources.str_ok);
            ((DialogCallback)getParentFragment()).showDialog(config);
        }
    };

    @Override
    protected int getContentLayoutId() {
        return R2.LayoutResources.layout_reset_pwd_vcode;
    }

    @Override
    protected void onContentViewCreated(View view) {
        StringUtils.Stopwatch watch = new StringUtils.Stopwatch();
        if (getArguments() != null) {
            phone = getArguments().getString("phone");
            mUid = getArguments().getString("uid");
            token = getArguments().getString("token");
        }

        // Colors the phone number inside the title by building HTML for Html.fromHtml.
        String phoneText = "<font color=\"#32dac3\">" + phone + "</font>";
        String fullText = "<font color=\"#000000\">验证码将发送到 </font>" + phoneText;

        setTitle(Html.fromHtml(fullText));

        handler = new Handler();

        codeView = (IdentifyCodeView) view.findViewById(R2.IdResources.icv_reset_pwd_vcode);
        codeView.setCodeCallback(codeCallback);
        tipsView = (TextView) view.findViewById(R2.IdResources.tv_reset_pwd_vcode_tips);
        // Posted so the focus request runs after this setup method returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                codeView.requestFocus();
            }
        });
        clearButton = (Button) view.findViewById(R2.IdResources.btn_reset_pwd_clear);
        clearButton.setOnClickListener(clearClickListener);
        contentLayout = (RelativeLayout) view.findViewById(R2.IdResources.rl_reset_pwd_vcode_content);
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R2.AnimResources.shake);
        setNegativeText(getString(R2.StringResources.str_prev_step));
        resendText = getString(R2.StringResources.str_resend_identify_code);

        // Ticks are delivered on the main looper, so onTick can update the button directly.
        countdownTimer = new CountdownTimer(Looper.getMainLooper(), timerCallback);

        // Starts the first 30-second countdown right away; with hasSentCode still false, no
        // request is sent.
        onPositiveClick();

        // Looked up from the root view, outside this fragment's layout, and hidden.
        View fakeStatusBar = view.getRootView().findViewById(R2.IdResources.pull_down_fake_status_bar);
        fakeStatusBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDetach() {
        Logger.d(TAG, "onDetach");
        // Stops the ticks so that onTick, which calls getString, does not run on a detached
        // fragment.
        countdownTimer.stop();
        super.onDetach();
    }

    @Override
    protected void onNegativeClick() {
        // Back: reports the cancel, closes this step and asks the parent to go back.
        StatisticsManager.peekInstance().reportTo("third_login_input_verifycode_cancel");
        finish();
        ((DialogCallback)getParentFragment()).onBackRequested();
    }

    @Override
    protected void onPositiveClick() {
        // Only presses after the first send a resend request; the countdown below restarts on
        // every press.
        if (hasSentCode) {
            StatisticsManager.peekInstance().reportTo("third_login_input_verifycode_sendagain");
            resendRequest = new ResendVcodeRequest(mUid, token, resendCallback);
            resendRequest.start();
        }

        String text = "30" + resendText;
        setPositiveText(text);
        setPositiveEnabled(false);

        lastSendTime = System.currentTimeMillis();
        // Restarts the countdown; onTick measures from lastSendTime, which was set just above.
        countdownTimer.start(0L, 500L);
        hasSentCode = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}

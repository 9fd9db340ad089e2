/*
 * Verification-code page for changing the account phone number, shown inside a parent that
 * implements DialogCallback and is also finished as a FlowManagerFragment. On creation it shows
 * the target phone in the title and starts a 30-second resend countdown on the positive button
 * without sending a request. Entering four digits submits the code. Success updates the stored
 * account phone, publishes ChangePhoneEvent and closes both this page and the flow; failure shakes
 * the content and shows either an inline error or a dialog. The resend flag, the last-send time
 * and the ticker are shared between the positive button and the tick callback.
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

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpSceneGetPhoneVCodeAgain;
import com.lemon.faceu.common.download.VerifyPhoneVCodeScene;
import com.lemon.faceu.common.events.ChangePhoneEvent;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.view.IdentifyCodeView;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class VerifyChangePhoneFragment extends BaseFormFragment {
    /**
     * Target number read from the "phone" argument; it is shown in the title and written to the
     * account on success.
     */
    String phone;

    Handler handler;
    RelativeLayout contentLayout;
    IdentifyCodeView codeView;
    TextView tipsView;
    Button clearButton;
    Animation shakeAnim;

    @Override
    protected int getContentLayoutId() {
        return R2.LayoutResources.layout_reset_pwd_vcode;
    }

    /**
     * The first onPositiveClick, made from onContentViewCreated, only starts the countdown; later
     * taps also send a resend request.
     */
    boolean resendStarted = false; // 防止在ui初始化时执行


    /**
     * Latest verification request, removed from the HTTP manager in onDestroyView.
     */
    VerifyPhoneVCodeScene verifyTask;
    @Override
    protected void onContentViewCreated(View contentView) {
        new StringUtils.Stopwatch();

        if (null != getArguments()) {
            phone = getArguments().getString("phone");
        }

        // Builds the title as HTML, a fixed black prefix followed by the phone in a colored font
        // tag, which Html.fromHtml parses into the Spanned that setTitle takes.
        String hintPrefix = "<font color=\"#000000\">验证码将发送到 </font>";
        String strColorOrange = "<font color=\"#32dac3\">";
        String str_phone = strColorOrange + phone + "</font>";
        setTitle(Html.fromHtml(hintPrefix + str_phone));
        handler = new Handler();

        codeView = (IdentifyCodeView) contentView.findViewById(R2.IdResources.icv_reset_pwd_vcode);
        codeView.setCodeCallback(codeCallback);
        tipsView = (TextView) contentView.findViewById(R2.IdResources.tv_reset_pwd_vcode_tips);

        // Focus is requested in a posted runnable because the view tree is not yet attached while
        // onCreateView is still running.
        handler.post(new Runnable() {
            @Override
            public void run() {
                codeView.requestFocus();
            }
        });

        clearButton = (Button) contentView.findViewById(R2.IdResources.btn_reset_pwd_clear);
        clearButton.setOnClickListener(clearClickListener);

        contentLayout = (RelativeLayout) contentView.findViewById(R2.IdResources.rl_reset_pwd_vcode_content);
        shakeAnim = AnimationUtils.loadAnimation(getActivity(), R2.AnimResources.shake);

        setNegativeText(getString(R2.StringResources.str_prev_step));
        resendText = getString(R2.StringResources.str_resend_identify_code);

        // The ticker must exist before onPositiveClick below starts it.
        ticker = new CountdownTimer(Looper.getMainLooper(), tickCallback);
        onPositiveClick();

        // getRootView reaches the page frame here because the content is not attached yet;
        // INVISIBLE hides the status bar spacer but keeps its height.
        contentView.getRootView().findViewById(R2.IdResources.pull_down_fake_status_bar).setVisibility(View.INVISIBLE);
    }

    CountdownTimer ticker;

    @Override
    public void onDetach() {
        Logger.d("VerifyChangePhoneFragment", "onDetach");
        // Stops the ticks so the callback no longer updates the buttons of a detached page.
        ticker.stop();
        super.onDetach();
    }

    @Override
    protected void onNegativeClick() {
        // Pops this page first, then lets the parent handle going back.
        finish();
        ((DialogCallback) getParentFragment()).onBackRequested();
    }

    long lastSendTime;
    HttpSceneGetPhoneVCodeAgain resendTask;
    String resendText;
    @Override
    protected void onPositiveClick() {
        if (resendStarted) {
            resendTask = new HttpSceneGetPhoneVCodeAgain(resendCallback);
            resendTask.start();
        }
        // The label starts at 30 seconds, and the button stays disabled until the countdown passes
        // 30.
        setPositiveText("30" + resendText);
        setPositiveEnabled(false);
        lastSendTime = System.currentTimeMillis();
        // tickCallback recomputes the label from lastSendTime on every tick, so timer drift does
        // not build up.
        ticker.start(0, 500);
        resendStarted = true;
    }

    View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            codeView.clear();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    IdentifyCodeView.CodeCallback codeCallback = new IdentifyCodeView.CodeCallback() {
        @Override
        public void onCodeChanged(String str) {
            // Exactly four characters submits at once; any other length clears the error look left
            // by a failed try.
            if (4 == str.length()) {
                // 提交
                submitCode(str);
            } else {
                // 消除警告色
                tipsView.setVisibility(View.INVISIBLE);
                clearButton.setBackgroundResource(R2.DrawableResources.pull_down_clear_gray);
            }
        }

        public void submitCode(String code) {
            // The spinner replaces the positive button, so the countdown label stays hidden until
            // hideProgress.
            showProgress();
            tipsView.setVisibility(View.INVISIBLE);
            verifyTask = new VerifyPhoneVCodeScene(code, verifyCallback);
            verifyTask.start();
        }
    };
    VerifyPhoneVCodeScene.VerifyPhoneVCodeCallback verifyCallback
            = new VerifyPhoneVCodeScene.VerifyPhoneVCodeCallback() {

        @Override
        public void onResult(boolean bSuc, int errCode) {
            if (bSuc) { // 验证码验证成功
                // A result may arrive after the page has left its activity; in that case nothing
                // is done.
                if (null != getActivity()) {
                    hideProgress();
                    showTipsFromHost(getString(R2.StringResources.str_change_phone_success), getResources().getColor(R2.ColorResources.app_success_tips), 2000, R2.DrawableResources.camera_ic_save_success);
                    KeyboardUtils.hideKeyboardForView(getActivity(), rootView);

                    // 更新用户手机号
                    AppContext.getInstance().getAccount().setPhone(phone);
                    // The in-memory account phone is set first, and setAccount runs only if the
                    // stored record for the uid was updated. Either way the event is published,
                    // finish pops this page, and the parent, which must be a FlowManagerFragment,
                    // closes the flow.
                    if (LoginHelper.updatePhone(
                            AppContext.getInstance().getAccount().getUid(),
                            phone
                    )) {
                        AppContext.getInstance().setAccount(phone);
                        Logger.i("VerifyChangePhoneFragment", "update user phone number success");
                    } else {
                        Logger.i("VerifyChangePhoneFragment", "update user phone number failed");
                    }

                    // 发广播 更新用户手机号
                    EventPool.getInstance().publish(new ChangePhoneEvent());

                    // 退出页面
                    finish();
                    ((FlowManagerFragment) getParentFragment()).finish();
                }
            } else {  // 验证失败
                if (null != getActivity()) {
                    hideProgress();
                    // Every failure shakes the content. Code 3023 gets the inline message,
                    // warning-colored digits and a red clear button; any other code hides the
                    // keyboard and asks the parent for a dialog.
                    contentLayout.startAnimation(shakeAnim);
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
                        // Confirming the dialog puts focus back on the code view for another try.
                        config.confirmClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                NBSEventTraceEngine.onClickEventEnter(view, this);
                                codeView.requestFocus();
                                NBSEventTraceEngine.onClickEventExit();
                            }
                        };
                        ((DialogCallback) getParentFragment()).showDialog(config);
                    }
                }
            }
        }
    };

    CountdownTimer.TimerListener tickCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // Counts whole seconds since the last send. At 12.7 s dur is 12 and the label reads 18
            // plus resendText; at 30.4 s it reads 0; at 31 s dur exceeds 30, so the button
            // switches to the resend text and is enabled, and the ticker stops.
            long dur = (System.currentTimeMillis() - lastSendTime) / 1000;
            if (dur > 30) {
                setPositiveText(getString(R2.StringResources.str_resend));
                setPositiveEnabled(true);
                ticker.stop();
            } else {
                setPositiveText((30 - dur) + resendText);
            }
        }
    };

    HttpSceneGetPhoneVCodeAgain.PhoneVCodeAgainListener resendCallback = new HttpSceneGetPhoneVCodeAgain.PhoneVCodeAgainListener() {
        @Override
        public void onResult(boolean bSuc, int errCode) {
            // Success only logs, because onPositiveClick has already restarted the countdown.
            if (bSuc) {
                Logger.i("VerifyChangePhoneFragment", "get phone vcode again success");
            } else if (null != getActivity()) {
                Logger.i("VerifyChangePhoneFragment", "get phone vcode again failed");

                // Unlike the verify-failure dialog, this one sets no confirm listener.
                DialogConfig config = new DialogConfig();
                config.title = getString(R2.StringResources.str_network_failed);
                config.confirmText = getString(R2.StringResources.str_ok);


                ((DialogCallback) getParentFragment()).showDialog(config);
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Removes the verify request from the shared HTTP manager before the views are released.
        AppContext.getInstance().getHttpManager().remove(verifyTask);
        super.onDestroyView();
    }
}

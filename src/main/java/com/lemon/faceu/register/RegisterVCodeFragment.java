/*
 * Runs the verification-code step of sign-up inside a parent fragment that must implement
 * DialogCallback, since every dialog, back and page-switch request is cast to it. Once four digits
 * are typed, the code is posted on a background task; the listener then runs on the main thread
 * and either reports an error or, given ret 0 and a regtoken, slides the content out and hands
 * phone, password and token to SetFaceuIdFragment. The positive button doubles as a resend
 * control: onPositiveClick stamps lastSendTime and starts a timer whose ticks count 30 seconds
 * down from that stamp before re-enabling the button.
 */
package com.lemon.faceu.register;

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

/**
 * Form fragment whose title, negative and positive buttons come from BaseFormFragment; the
 * positive button is the resend action.
 */
public class RegisterVCodeFragment extends BaseFormFragment {

    RelativeLayout contentLayout;
    IdentifyCodeView codeInputView;
    TextView tipsText;
    Button clearButton;
    Handler handler;
    Animation shakeAnimation;

    /**
     * Read from the fragment arguments; used for resend requests and forwarded unchanged to the
     * next page.
     */
    String phone;
    String password;

    CountdownTimer countdownTimer;
    /**
     * Zero until the first onPositiveClick; the timer measures elapsed seconds from it.
     */
    long lastSendTime;
    /**
     * Suffix appended to the remaining-seconds count on the positive button.
     */
    String resendText;

    View.OnClickListener clearCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            codeInputView.clear();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Only an exact length of 4 sends the code; any other length clears the red error state, so
     * deleting one digit after a rejected code hides the tip.
     */
    IdentifyCodeView.CodeCallback codeCallback = new IdentifyCodeView.CodeCallback() {
        @Override
        public void onCodeChanged(String code) {
            if (code.length() == 4) {
                verifyCode(code);
            } else {
                tipsText.setVisibility(View.INVISIBLE);
                clearButton.setBackgroundResource(R.drawable.pull_down_clear_gray);
            }

            // The clear button is hidden only while the input is empty.
            if (code.length() == 0) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }

        public void verifyCode(String code) {
            showProgress();
            tipsText.setVisibility(View.INVISIBLE);

            Map<String, Object> paramMap = new HashMap<>();
            // The phone sent here comes from the app-wide account name, not from the phone
            // argument.
            paramMap.put("phone", AppContext.getInstance().getAccountName());
            paramMap.put("cidtype", "0");
            paramMap.put("councode", "86");
            paramMap.put("vcode", code);
            paramMap.put("cid", "");

            // The main looper makes the listener callbacks run on the UI thread, so they can touch
            // views directly.
            HttpRequest request = new HttpRequest(ApiUrls.regCodeUrl, paramMap, Looper.getMainLooper());
            request.setListener(verifyCallback);

            TaskRunner.execute(request, "confirm_scene");
        }
    };

    HttpRequest.Listener verifyCallback = new HttpRequest.Listener() {
        @Override
        public void onSslError(HttpRequest request) {
            // The reply can arrive after the fragment has left its activity; getString and view
            // updates need it attached, so the callback stops early.
            if (getHostActivity() == null)
                return;

            hideProgress();

            DialogConfig config = new DialogConfig();
            config.title = getString(R.string.str_network_is_unsafe);
            config.confirmText = getString(R.string.str_ok);
            ((DialogCallback) getParentFragment()).showDialog(config);
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject responseJson) {
            if (getHostActivity() == null)
                return;

            hideProgress();
            contentLayout.startAnimation(shakeAnimation);

            // Data fallback.
            int ret = -1;
            if (null != responseJson) {
                ret = responseJson.optInt("ret", -1);
            }

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("status", "failed");
            StatisticsManager.peekInstance().reportTo("register_click_next_step_after_fill_in_phone_number",
                    hashMap, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});

            // Only ret 3004 gets the inline red tip; every other code, including ret 0 when
            // regtoken is missing, shows a dialog.
            if (3004 == ret) {
                tipsText.setText("验证码错误");
                tipsText.setVisibility(View.VISIBLE);
                codeInputView.showWarningColor();
                clearButton.setBackgroundResource(R.drawable.pull_down_clear_red);
            } else {
                DialogConfig config = new DialogConfig();
                config.title = getString(R.string.str_network_failed);
                config.confirmText = getString(R.string.str_ok);
                ((DialogCallback) getParentFragment()).showDialog(config);
            }
        }

        @Override
        public void onSuccess(HttpRequest request, JSONObject responseJson) {
            if (getHostActivity() == null)
                return;

            hideProgress();


            // Reported as success before ret is checked; a nonzero ret then goes through
            // onFailure, which reports a failed status as well.
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("status", "success");
            StatisticsManager.peekInstance().reportTo("register_click_next_step_after_fill_in_phone_number",
                    hashMap, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});

            int ret = responseJson.optInt("ret", -1);
            if (ret != 0) {
                onFailure(request, responseJson);
                return;
            }

            // A missing data object or regtoken throws inside the try, and the catch routes it to
            // onFailure like a server error.
            JSONObject data = responseJson.optJSONObject("data");
            String regToken = "";
            try {
                regToken = data.getString("regtoken");
            } catch (Exception e) {
                Logger.e("RegisterVCodeFragment", "get vcode failed, " + e.getMessage());
                onFailure(request, responseJson);
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("phone", phone);
            bundle.putString("password", password);
            bundle.putString("regtoken", regToken);

            final SetFaceuIdFragment registerCompleteFragment = new SetFaceuIdFragment();
            registerCompleteFragment.setArguments(bundle);

            // The page switch waits for this slide-out to end, so the next fragment replaces
            // content that has already left the screen.
            Animation contentOutAnim = AnimationUtils.loadAnimation(getHostActivity(), R.anim.anim_register_content_out);
            contentLayout.startAnimation(contentOutAnim);
            dismissForm();

            contentOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    /**
                     * 跳转到下一Fragment
                     */
                    ((DialogCallback) getParentFragment()).onPageSwitch(false, RegisterVCodeFragment.this, registerCompleteFragment);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    };

    /**
     * delta is whole seconds, truncated: after 12.7 s it is 12 and the label reads 18 plus
     * resendText. The button is re-enabled and the timer stopped only once delta exceeds 30, so
     * the label shows 0 for about a second first.
     */
    CountdownTimer.TimerListener timerCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            long current = System.currentTimeMillis();
            long delta = (current - lastSendTime) / 1000;
            if (delta > 30) {
                setPositiveText(getString(R.string.str_resend));
                setPositiveEnabled(true);
                countdownTimer.stop();
            } else {
                setPositiveText((30 - delta) + resendText);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records that the code page was shown, once per creation.
        StatisticsManager.peekInstance().reportTo("show_register_vcode");
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_register_identifying_code;
    }

    @Override
    protected void onContentViewCreated(View fragmentView) {

        Logger.d("RegisterVCodeFragment", "initView");

        // Posting the focus request defers it until the current view setup has finished.
        handler = new Handler();
        codeInputView = (IdentifyCodeView) fragmentView.findViewById(R.id.icv_identify_code);
        codeInputView.setCodeCallback(codeCallback);
        tipsText = (TextView) fragmentView.findViewById(R.id.tv_identify_code_tips);
        contentLayout = (RelativeLayout) fragmentView.findViewById(R.id.rl_identify_code_content);

        handler.post(new Runnable() {
            @Override
            public void run() {
                codeInputView.requestFocus();
            }
        });

        clearButton = (Button) fragmentView.findViewById(R.id.btn_register_identify_clear);
        clearButton.setOnClickListener(clearCodeListener);
        // Hidden until the first digit is entered.
        clearButton.setVisibility(View.GONE);

        // Without arguments, phone and password stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            phone = bundle.getString("phone");
            password = bundle.getString("password");
        }

        setTitleText(getString(R.string.str_identifying_code));
        setNegativeText(getString(R.string.str_prev_step));

        resendText = getString(R.string.str_resend_identify_code);
        // Ticks on the main looper so onTick can change the positive button.
        countdownTimer = new CountdownTimer(Looper.getMainLooper(), timerCallback);
        shakeAnimation = AnimationUtils.loadAnimation(getHostActivity(), R.anim.shake);

        // Starts the first countdown; lastSendTime is still 0, so no code request is sent.
        onPositiveClick();
    }

    @Override
    public void onDetach() {
        Logger.d("RegisterVCodeFragment", "onDetach");
        // Stopping the timer keeps ticks from updating a fragment that is no longer attached.
        countdownTimer.stop();
        super.onDetach();
    }

    @Override
    protected void onNegativeClick() {
        // The form is finished before the parent is asked to go back a step.
        finish();

        ((DialogCallback) getParentFragment()).onBackRequested();
    }

    @Override
    protected void onPositiveClick() {
        // Matches what the first tick shows, when delta is 0.
        setPositiveText("30" + resendText);
        setPositiveEnabled(false);
        // Only the call from onContentViewCreated (lastSendTime still 0) skips the request, since
        // the sign-up step has just sent the code; every later press asks for a new one.
        if (0 != lastSendTime) {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("phone", phone);
            paramMap.put("councode", "86");
            // The password is sent only as a salted MD5 hash; no listener is set, so this
            // request's response is not handled here.
            paramMap.put("pwd", CommonUtils.saltedMd5(password));
            TaskRunner.execute(new HttpRequest(ApiUrls.regUrl, paramMap, Looper.getMainLooper()), "get_vcode");
        }
        lastSendTime = System.currentTimeMillis();
        // Each press restamps lastSendTime and restarts ticking, so the 30-second window always
        // counts from the latest send.
        countdownTimer.start(0, 500);
    }
}

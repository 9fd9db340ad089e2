/*
 * Collects a new phone number for the user whose uid and token arrive in the fragment arguments,
 * and requests a verification code for it. Typing drives the flow. The text watcher enables the
 * next button and submits once the number is long enough, and the keyboard's done action does the
 * same; both paths go through onPositiveClick. The vcodeRequest field marks a request in flight
 * and blocks further submits until a callback clears it. On success the content slides out and the
 * host switches to VerifyPhoneVcodeFragment with phone, uid and token; on cancel the dialog
 * animates out and a search-friends event is published.
 */
package com.lemon.faceu.uimodule.widget;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.download.VcodeRequest;
import com.lemon.faceu.common.events.ShowDialogSearchFriendsEvent;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.view.AccountEditText;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * The host activity must implement DialogCallback, because several listeners below cast
 * getActivity() to it without a check.
 */
public class ChangePhoneWithoutLoginFragment extends BaseFormFragment {
    Handler handler;
    RelativeLayout contentLayout;
    AccountEditText accountInput;
    /**
     * Non-null while a code request is pending or its success animation is still playing. It is
     * set in onPositiveClick and cleared by every callback path except a result that arrives after
     * the fragment is detached.
     */
    VcodeRequest vcodeRequest;
    Animation contentOutAnimation;
    /**
     * These come from the arguments and are passed on unchanged, both to the request and to the
     * next page.
     */
    String mUid;
    String token;

    @Override
    protected int getContentLayoutId() {
        return R2.LayoutResources.frag_change_phone;
    }

    @Override
    protected void onContentViewCreated(View view) {
        // The fragment must be created with an arguments bundle; the bundle itself is not
        // null-checked before uid and token are read.
        Bundle bundle = getArguments();
        mUid = bundle.getString("uid");
        token = bundle.getString("token");

        handler = new Handler();
        contentOutAnimation = AnimationUtils.loadAnimation(getContext(), R2.AnimResources.anim_register_content_out);
        accountInput = (AccountEditText) view.findViewById(R2.IdResources.cet_change_phone_account);
        contentLayout = (RelativeLayout) view.findViewById(R2.IdResources.rl_change_phone_content);

        // Next stays disabled until the text watcher sees a number of at least 11 characters.
        setPositiveEnabled(false);
        accountInput.setSupportTextAccount(true);
        accountInput.getEditText().addTextChangedListener(this.phoneTextWatcher);
        accountInput.getEditText().setOnEditorActionListener(this.editorActionListener);
        accountInput.setHintText("新手机号");
        accountInput.setClearButtonListener(clearClickListener);
        accountInput.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        accountInput.requestFocus();
        KeyboardUtils.showKeyboardDelayed(accountInput.getEditText());

        setPositiveText(getResources().getString(R2.StringResources.str_next_step));
        setNegativeText(getResources().getString(R2.StringResources.str_cancel));
        setTitleText("手机号");
        // This hint replaces the one set a few lines above, so the field shows this text.
        accountInput.setHintText("手机号");
        Animation anim = AnimationUtils.loadAnimation(getContext(), R2.AnimResources.anim_popup_in);
        anim.setAnimationListener(animationListener);
        // The pop-in animation's listener tells the host a child page is attached when it starts,
        // and refocuses the input and shows the keyboard when it ends.
        rootView.setAnimation(anim);
    }

    @Override
    protected void onNegativeClick() {
        StatisticsManager.peekInstance().reportTo("third_login_input_phone_cancel");
        dismissWithAnimation();
        // Published right away, while the dismiss animation is still running and before the
        // delayed finish runs.
        ShowDialogSearchFriendsEvent event = new ShowDialogSearchFriendsEvent();
        EventPool.getInstance().publish(event);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            ((DialogCallback) getActivity()).onChildAttached();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            accountInput.getEditText().setFocusable(true);
            accountInput.requestFocus();
            KeyboardUtils.showKeyboard(accountInput.getEditText(), 1, false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            // Setting empty text fires the text watcher, which disables the next button again.
            accountInput.getEditText().setText("");
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    @Override
    protected void onPositiveClick() {
        // Guards against double submits, since the watcher, the done action and the button can all
        // call here.
        if (vcodeRequest != null) {
            return;
        }
        StatisticsManager.peekInstance().reportTo("third_login_input_phone_next");
        showProgress();
        // Spaces are stripped, so a formatted entry like "123 4567 8901" is sent as 11 digits.
        String phoneNumber = accountInput.getEditText().getText().toString().replace(" ", "");
        // A new request is built on each submit while none is pending. All requests share the
        // same callback.
        vcodeRequest = new VcodeRequest(mUid, token, phoneNumber, vcodeCallback);
        vcodeRequest.start();
    }

    VcodeRequest.Callback vcodeCallback = new VcodeRequest.Callback() {
        @Override
        public void onResult(boolean isSuccess, int errCode) {
            // A result that arrives after the fragment is detached is dropped without clearing
            // vcodeRequest.
            if (getContext() == null) {
                return;
            }
            if (isSuccess) {
                HashMap<String, String> params = new HashMap<>();
                params.put("status", "success");
                StatisticsManager.peekInstance().reportTo("login_fill_in_phone_number", params, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});

                Bundle bundle = new Bundle();
                // The phone passed on comes from getAccount, not from the space-stripped text that
                // was sent.
                bundle.putString("phone", accountInput.getAccount());
                bundle.putString("uid", mUid);
                bundle.putString("token", token);

                final VerifyPhoneVcodeFragment verifyCodeFragment = new VerifyPhoneVcodeFragment();
                verifyCodeFragment.setArguments(bundle);

                contentOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hideProgress();
                        // The guard is cleared only here, so edits during the slide-out cannot
                        // start another request.
                        vcodeRequest = null;
                        ((DialogCallback) getActivity()).onPageSwitch(false, ChangePhoneWithoutLoginFragment.this, verifyCodeFragment);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // The slide-out and the title animation run together, and the page switch waits
                // for the slide-out to end.
                contentLayout.startAnimation(contentOutAnimation);
                playTitleAnimation();
                Logger.i("ChangePhoneFragmentWithoutLogin", "get phone vcode success");
            } else {
                // Clearing the guard lets the user edit and submit again.
                vcodeRequest = null;
                hideProgress();
                HashMap<String, String> params = new HashMap<>();
                params.put("status", "failed");
                StatisticsManager.peekInstance().reportTo("login_fill_in_phone_number", params, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
                Logger.i("ChangePhoneFragmentWithoutLogin", "get phone vcode failed");
                // 3002 shows an inline tip on the input, -1 shows a network-failed dialog, and any
                // other code only reports and logs the failure.
                if (3002 == errCode) {
                    accountInput.setTips("该手机号已注册");
                } else if (-1 == errCode) {
                    DialogConfig dialogConfig = new DialogConfig();
                    dialogConfig.title = getString(R2.StringResources.str_network_failed);
                    dialogConfig.confirmText = getString(R2.StringResources.str_ok);
                    ((DialogCallback) getActivity()).showDialog(dialogConfig);
                }
            }
        }

        @Override
        public void onServerCertInvalid() {
            Logger.e("ChangePhoneFragmentWithoutLogin", "onServerCertInvalid");
            // Here the guard is cleared before the detach check, unlike in onResult.
            vcodeRequest = null;
            if (getContext() == null) {
                return;
            }
            hideProgress();
            DialogConfig dialogConfig = new DialogConfig();
            dialogConfig.title = getString(R2.StringResources.str_network_is_unsafe);
            dialogConfig.confirmText = getString(R2.StringResources.str_ok);
            ((DialogCallback) getActivity()).showDialog(dialogConfig);
        }
    };

    /**
     * Hides the keyboard and plays the pop-out with fill-after, so the view stays at its final
     * frame. It then tells the host the child is detaching, and 300 ms later finishes and asks the
     * host to go back.
     */
    void dismissWithAnimation() {
        KeyboardUtils.hideKeyboardForText(getContext(), accountInput.getEditText());
        Animation anim = AnimationUtils.loadAnimation(getContext(), R2.AnimResources.anim_popup_out);
        anim.setFillAfter(true);
        rootView.startAnimation(anim);
        ((DialogCallback) getActivity()).onChildDetaching();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                ((DialogCallback) getActivity()).onBackRequested();
            }
        }, 300);
    }

    /**
     * Returns false even after submitting, so the action is not consumed and the default IME
     * handling still runs.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (isPhoneNumberValid()) {
                    onPositiveClick();
                }
            }
            return false;
        }
    };

    /**
     * Only the length is checked. After spaces are removed, "123 4567 890" (10 characters) is
     * rejected and "123 4567 8901" (11) passes.
     */
    boolean isPhoneNumberValid() {
        String validNumber = accountInput.getEditText().getText().toString().replace(" ", "");
        return validNumber.length() >= 11;
    }

    TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Edits while the text is 11 or more characters long submit, unless a request is
            // already pending.
            setPositiveEnabled(isPhoneNumberValid());
            // submit automatically as soon as a complete number has been typed
            if (isPhoneNumberValid()) {
                onPositiveClick();
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Stops any progress indicator still showing from a pending request before the view is
        // torn down.
        hideProgress();
        super.onDestroyView();
    }
}

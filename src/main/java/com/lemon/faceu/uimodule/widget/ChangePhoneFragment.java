/*
 * A form page that asks for a new phone number, or for a first one when the account has none, and
 * requests a verification code for it. On success it slides out and asks the parent to switch to a
 * VerifyChangePhoneFragment. The parent must implement DialogCallback: it is told when the entry
 * animation starts, when the page closes and when to switch pages. The next button, the keyboard
 * Done key and completing an eleventh character all submit. The request runs through
 * HttpSceneGetPhoneVCode and vcodeCallback.
 */
package com.lemon.faceu.uimodule.widget;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.download.HttpSceneGetPhoneVCode;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.view.AccountEditText;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class ChangePhoneFragment extends BaseFormFragment
{
    /**
     * Holds the most recent request so that onDestroyView can remove it from the app's HTTP
     * manager.
     */
    HttpSceneGetPhoneVCode vcodeTask;

    AccountEditText accountEdit;
    Handler handler;
    RelativeLayout contentLayout;
    /**
     * Loaded once and played on the content after each successful request; its listener is
     * replaced on every success.
     */
    Animation slideOutAnimation;

    /**
     * Attached to the entry animation. At start it notifies the parent; at end it focuses the
     * field and shows the keyboard.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation)
        {
            // Throws ClassCastException if the parent fragment does not implement DialogCallback.
            DialogCallback callback = (DialogCallback) getParentFragment();
            callback.onChildAttached();
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            accountEdit.getEditText().setFocusable(true);
            accountEdit.requestFocus();
            KeyboardUtils.showKeyboard(accountEdit.getEditText(), InputMethodManager.SHOW_IMPLICIT, false);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }
    };

    @Override
    protected int getContentLayoutId()
    {
        return R2.LayoutResources.frag_change_phone;
    }

    @Override
    protected void onContentViewCreated(View view)
    {
        handler = new Handler();
        slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R2.AnimResources.anim_register_content_out);

        accountEdit = (AccountEditText) view.findViewById(R2.IdResources.cet_change_phone_account);
        contentLayout = (RelativeLayout) view.findViewById(R2.IdResources.rl_change_phone_content);

        // Starts disabled; textWatcher enables it only while isPhoneComplete holds.
        setPositiveEnabled(false);

        accountEdit.setSupportTextAccount(true);
        accountEdit.getEditText().addTextChangedListener(textWatcher);
        accountEdit.getEditText().setOnEditorActionListener(editorActionListener);
        accountEdit.setHintText("新手机号");
        accountEdit.setClearButtonListener(clearListener);
        accountEdit.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        accountEdit.requestFocus();
        KeyboardUtils.showKeyboardDelayed(accountEdit.getEditText());

        setPositiveText(getResources().getString(R2.StringResources.str_next_step));
        setNegativeText(getResources().getString(R2.StringResources.str_cancel));


        // An empty phone means binding a first number. Otherwise the title shows the current
        // number masked by maskPhone.
        String phone = AppContext.getInstance().getAccount().getPhone();
        if (StringUtils.isEmpty(phone))
        {
            setTitleText("绑定手机号");
            accountEdit.setHintText("手机号");
        } else
        {
            String phoneHtml = "<font color=\"#32dac3\">" + maskPhone(phone) + "</font>";
            setTitle(Html.fromHtml("<font color=\"#000000\">修改手机号 </font>" + phoneHtml + "<font color=\"#000000\"> 为</font>"));
            accountEdit.setHintText("新手机号");
        }

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R2.AnimResources.anim_popup_in);
        animation.setAnimationListener(animationListener);

        // setAnimation attaches the entry animation to the root view instead of starting it with
        // startAnimation; its listener drives the focus and keyboard steps.
        rootView.setAnimation(animation);
    }

    /**
     * Replaces characters 3 to 6 with four asterisks when the number has at least 8 characters;
     * for example, "13812345678" becomes "138****5678". Shorter input comes back unchanged.
     */
    String maskPhone(String phone)
    {
        StringBuffer sb = new StringBuffer(phone);
        if (phone.length() >= 8)
        {
            sb.replace(3, 7, "****");
        }

        return sb.toString();
    }

    @Override
    protected void onNegativeClick()
    {
        closeWithAnimation();
    }

    @Override
    protected void onPositiveClick()
    {
        // The progress stays visible until a failure result arrives, or on success until the
        // slide-out ends. editorActionListener checks it to block a second Done submit.
        showProgress();

        // Spaces are stripped before sending; for example, "138 1234 5678" is sent as
        // "13812345678".
        String account = accountEdit.getEditText().getText().toString().replace(" ", "");

        // Each submit replaces the stored task, so only the latest one is removed in
        // onDestroyView.
        vcodeTask = new HttpSceneGetPhoneVCode(account, vcodeCallback);
        vcodeTask.start();
    }

    /**
     * Closes in order: hide the keyboard, play the out animation with fillAfter so the view stays
     * in its end state, and tell the parent the child is detaching. Finishing and onBackRequested
     * are deferred by 300 ms so the animation shows first.
     */
    void closeWithAnimation()
    {
        KeyboardUtils.hideKeyboardForText(getActivity(), accountEdit.getEditText());

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R2.AnimResources.anim_popup_out);
        animation.setFillAfter(true);

        rootView.startAnimation(animation);

        ((DialogCallback) getParentFragment()).onChildDetaching();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
                ((DialogCallback) getParentFragment()).onBackRequested();
            }
        }, 300);
    }

    boolean isPhoneComplete()
    {
        // True at 11 or more non-space characters; for example, "138 1234 567" has 10 and gives
        // false.
        return accountEdit.getEditText().getText().toString().replace(" ", "").length() >= 11;
    }

    View.OnClickListener clearListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            accountEdit.getEditText().setText("");
            NBSEventTraceEngine.onClickEventExit();
        }
    };


    /**
     * On success it builds the next page from accountEdit.getAccount(), slides the content out and
     * switches pages once the slide ends. On failure it hides the progress and shows a tip for the
     * known error code.
     */
    HttpSceneGetPhoneVCode.PhoneVCodeListener vcodeCallback = new HttpSceneGetPhoneVCode.PhoneVCodeListener()
    {
        @Override
        public void onResult(boolean success, int error_code)
        {
            if (success)
            {
                Bundle bundle = new Bundle();
                bundle.putString("phone", accountEdit.getAccount());

                final VerifyChangePhoneFragment changePhoneFragment = new VerifyChangePhoneFragment();
                changePhoneFragment.setArguments(bundle);

                // Hiding the progress and switching pages wait for the slide to finish, so the
                // page change happens after the content has left the screen.
                slideOutAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        hideProgress();

                        DialogCallback callback = (DialogCallback) getParentFragment();
                        callback.onPageSwitch(false, ChangePhoneFragment.this, changePhoneFragment);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                contentLayout.startAnimation(slideOutAnimation);
                // The base class's title animation runs alongside the content slide.
                playTitleAnimation();

                Logger.i("ChangePhoneFragment", "get phone vcode success");
            } else
            {
                hideProgress();

                Logger.i("ChangePhoneFragment", "get phone vcode failed");

                // 3002: the phone number is already registered
                if (3002 == error_code)
                {
                    accountEdit.setTips("该手机号已注册");
                }
            }
        }
    };

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Done only submits once the number is complete and no request is in progress.
            if (actionId == EditorInfo.IME_ACTION_DONE && isPhoneComplete() && progressBar.getVisibility() != View.VISIBLE)
            {
                onPositiveClick();
            }
            return false;
        }
    };

    TextWatcher textWatcher = new TextWatcher()
    {
        // Records completeness before each edit, so auto-submit fires only when the text goes from
        // incomplete to complete.
        boolean wasComplete;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            wasComplete = isPhoneComplete();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Every edit updates the button. When the number becomes complete, the request is sent
            // without tapping next.
            setPositiveEnabled(isPhoneComplete());

            // For example, typing the 11th digit submits, a 12th does not, and deleting a digit
            // and then retyping it submits again.
            if (isPhoneComplete() && !wasComplete)
            {
                onPositiveClick();
            }
        }
    };

    @Override
    public void onDestroyView()
    {
        hideProgress();

        // Runs before super.onDestroyView, while the field still holds the task reference.
        AppContext.getInstance().getHttpManager().remove(vcodeTask);

        super.onDestroyView();
    }
}

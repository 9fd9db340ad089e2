/*
 * Runs a change-password form with old and new password fields inside a parent fragment that acts
 * as its DialogCallback. Two text watchers enable the positive button only while both fields hold
 * at least six characters, and the keyboard's next and done actions move focus and submit.
 * submitReset checks both lengths against the 6 to 16 range, shows progress and starts a
 * ResetPwdScene. Its callback hides the progress and, on success or on result 3001, shows a tip
 * and runs exitWithAnimation. The parent fragment must implement DialogCallback, because the
 * animation, page-switch and exit steps all cast getParentFragment() to it.
 */
package com.lemon.faceu.settings;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lemon.faceu.common.download.ResetPwdScene;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.login.ResetPwdEditFragment;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.view.PasswordEditText;
import com.lemon.faceu.uimodule.widget.BaseFormFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class ResetPwdFragment extends BaseFormFragment {

    /**
     * Bound in onContentViewCreated; every listener and exitWithAnimation reads it, so none of
     * them may run before the content view exists.
     */
    PasswordEditText newPasswordEdit;

    PasswordEditText oldPasswordEdit;

    /**
     * Created in onContentViewCreated and used only to delay the finish step in exitWithAnimation.
     */
    Handler handler;

    /**
     * Replaced by a new scene on each submitReset call that passes the length checks.
     */
    ResetPwdScene resetPwdTask;

    /**
     * Attached only when the popup-in animation is set up in onContentViewCreated, so the focus
     * and keyboard steps below run only on animated entry.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            ((DialogCallback) getParentFragment()).onPopupInStart();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The old-password field is made focusable and focused only after the entry animation
            // ends, so the keyboard opens once the view is in place.
            ResetPwdFragment.this.oldPasswordEdit.getEditText().setFocusable(true);
            ResetPwdFragment.this.oldPasswordEdit.requestFocus();
            KeyboardUtils.showKeyboardDefault(ResetPwdFragment.this.oldPasswordEdit.getEditText());
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    ResetPwdScene.ResetPwdCallback resetCallback = new ResetPwdScene.ResetPwdCallback() {
        @Override
        public void onResetResult(boolean bSucces, int cgiRet) {
            // Progress is hidden first so that it closes on every outcome, including failures that
            // keep the form open.
            ResetPwdFragment.this.hideProgress();
            if (bSucces) {
                Logger.i("ResetPwdFragment", "reset pwd success");
                ResetPwdFragment.this.showTips(ResetPwdFragment.this.getString(R.string.str_reset_password_success), ResetPwdFragment.this.getResources().getColor(R.color.app_success_tips), 1000, R.drawable.camera_ic_save_success);
                ResetPwdFragment.this.exitWithAnimation();
                return;
            }

            Logger.i("ResetPwdFragment", "reset pwd failed");

            // Any other failure code leaves the form open with the typed text unchanged, so the
            // user can edit and submit again.
            if (cgiRet == 3001) {
                ResetPwdFragment.this.showTips(ResetPwdFragment.this.getString(R.string.str_reset_password_fail), ResetPwdFragment.this.getResources().getColor(R.color.app_success_tips), 1000, R.drawable.camera_ic_save_success);
                ResetPwdFragment.this.exitWithAnimation();
            }
        }
    };

    TextView.OnEditorActionListener oldPasswordActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the next action moves focus to the new-password field. Returning false below
            // lets the editor's default action handling still run.
            if(actionId == EditorInfo.IME_ACTION_NEXT) {

                ResetPwdFragment.this.newPasswordEdit.getEditText().requestFocus();
                Logger.i("ResetPwdFragment", "edittext account ime_action_next");
            }
            return false;
        }
    };

    TextView.OnEditorActionListener newPasswordActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Done with too-short input (either field under six characters) submits nothing,
                // matching the disabled positive button.
                if (!ResetPwdFragment.this.isInputValid()) {
                    return false;
                }
                // Both fields are unfocused from the keyboard before the request, because focus
                // may sit on either of them.
                KeyboardUtils.hideKeyboardForText(ResetPwdFragment.this.getActivity(), ResetPwdFragment.this.oldPasswordEdit.getEditText());
                KeyboardUtils.hideKeyboardForText(ResetPwdFragment.this.getActivity(), ResetPwdFragment.this.newPasswordEdit.getEditText());

                ResetPwdFragment.this.submitReset();
            }
            return false;
        }
    };

    /**
     * Opens ResetPwdEditFragment for the current account's phone with editing turned off, through
     * the parent's page switch rather than a direct transaction.
     */
    View.OnClickListener forgetPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            ResetPwdEditFragment fragment = new ResetPwdEditFragment();
            Bundle args = new Bundle();
            args.putString("account", AppContext.getInstance().getAccount().getPhone());
            args.putBoolean("edit_able", false);
            fragment.setArguments(args);

            ((BaseFormFragment.DialogCallback) ResetPwdFragment.this.getParentFragment()).onPageSwitch(false, ResetPwdFragment.this, fragment);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Every change to either field re-checks both fields. For example, old "abcdef" (6 characters)
     * with new "abc" (3) gives false and disables the button.
     */
    TextWatcher oldPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            ResetPwdFragment.this.setPositiveEnabled(ResetPwdFragment.this.isInputValid());
        }
    };

    TextWatcher newPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            ResetPwdFragment.this.setPositiveEnabled(ResetPwdFragment.this.isInputValid());
        }
    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_reset_pwd;
    }

    @Override
    protected void onContentViewCreated(View contentView) {
        // Starts disabled until a watcher finds both fields long enough.
        this.setPositiveEnabled(false);
        this.setTitleText(getResources().getString(R.string.str_settings_edit_pwd));

        this.handler = new Handler();

        this.oldPasswordEdit = (PasswordEditText) contentView.findViewById(R.id.reset_old_password);
        this.newPasswordEdit = (PasswordEditText) contentView.findViewById(R.id.reset_new_password);

        this.oldPasswordEdit.getEditText().addTextChangedListener(this.oldPasswordWatcher);
        this.newPasswordEdit.getEditText().addTextChangedListener(this.newPasswordWatcher);

        this.oldPasswordEdit.getEditText().setOnEditorActionListener(this.oldPasswordActionListener);
        this.newPasswordEdit.getEditText().setOnEditorActionListener(this.newPasswordActionListener);

        this.oldPasswordEdit.setHintText("旧密码");
        this.newPasswordEdit.setHintText("新密码");

        TextView forgetPwd = (TextView) contentView.findViewById(R.id.tv_forget_password);
        forgetPwd.setOnClickListener(this.forgetPasswordClickListener);

        this.setPositiveText(this.getString(R.string.str_ok));
        this.setNegativeText(this.getString(R.string.str_cancel));

        // Animation is skipped only when need_anim is explicitly false. Null arguments or a
        // missing key default to animating. Without the animation, the listener never runs and the
        // old field is not auto-focused.
        Bundle args = this.getArguments();
        if ((args == null) || (args.getBoolean("need_anim", true))) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_popup_in);
            anim.setAnimationListener(this.animationListener);

            // setAnimation schedules the animation to play when the view is next drawn, rather
            // than starting it at once.
            this.rootView.setAnimation(anim);
        }
    }

    @Override
    protected void onNegativeClick() {
        this.exitWithAnimation();
    }

    void exitWithAnimation() {
        KeyboardUtils.hideKeyboardForText(getActivity(), this.oldPasswordEdit.getEditText());
        KeyboardUtils.hideKeyboardForText(getActivity(), this.newPasswordEdit.getEditText());

        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_popup_out);
        // Fill-after keeps the view at the animation's end state until finish() removes it.
        anim.setFillAfter(true);
        this.rootView.startAnimation(anim);
        ((BaseFormFragment.DialogCallback) getParentFragment()).onPopupOutStart();

        // Finish and onDismissed run 300 ms later on the handler's thread, after the out animation
        // and onPopupOutStart have started.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ResetPwdFragment.this.finish();
                ((BaseFormFragment.DialogCallback) ResetPwdFragment.this.getParentFragment()).onDismissed();
            }
        }, 300L);
    }

    @Override
    protected void onPositiveClick() {
        this.submitReset();
    }

    /**
     * Reached from both the positive button and the done action. It validates once more because
     * the watchers check only a lower bound.
     */
    void submitReset() {
        String oldPwd = this.oldPasswordEdit.getEditText().getText().toString();
        String newPwd = this.newPasswordEdit.getEditText().getText().toString();

        // both passwords must be 6 to 16 characters long
        int len = oldPwd.length();
        // The old password is checked first, so if both are bad only the old field gets a tip.
        // Example: "12345" (5) or a 17-character value is rejected with no request sent.
        if ((len < 6) || (len > 16)) {
            this.oldPasswordEdit.setTips(this.getString(R.string.str_password_invalid));
            Logger.e("ResetPwdFragment", "old password is invalid");
        } else {
            len = newPwd.length();
            if ((len < 6) || (len > 16)) {
                this.newPasswordEdit.setTips(this.getString(R.string.str_password_invalid));
                Logger.e("ResetPwdFragment", "new password is invalid");
            } else {
                // Progress stays up until resetCallback hides it.
                this.showProgress();

                this.resetPwdTask = new ResetPwdScene(oldPwd, newPwd, this.resetCallback);
                this.resetPwdTask.start();
            }
        }
    }

    /**
     * Only the minimum length is checked here. A 20-character new password enables the button but
     * is then rejected by submitReset with a tip.
     */
    boolean isInputValid() {
        String oldPwd = this.oldPasswordEdit.getEditText().getText().toString();
        String newPwd = this.newPasswordEdit.getEditText().getText().toString();
        return (oldPwd.length() >= 6) && (newPwd.length() >= 6);
    }
}

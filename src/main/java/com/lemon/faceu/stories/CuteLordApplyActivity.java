/*
 * Fills the shared apply screen for one kind of application by adding a phone field. The apply
 * button stays enabled only while that field has text. On submit the number is checked, then sent
 * with weiboProfile's JSON through HttpSceneBindAccount. The callback clears the submitting state,
 * shows either the finish page or a network-failure alert, and records the outcome in successFlag.
 */
package com.lemon.faceu.stories;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lemon.faceu.common.download.HttpSceneBindAccount;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

@NBSInstrumented
public class CuteLordApplyActivity extends ApplyBaseActivity implements TraceFieldInterface {
    View applyInfoView;
    EditText phoneEdit;
    String phone;

    /**
     * Both branches set successFlag and hide the submitting indicator before showing anything, so
     * the indicator is gone before the finish page or the alert appears.
     */
    HttpSceneBindAccount.BindAccountCallback applyCallback = new HttpSceneBindAccount.BindAccountCallback() {
        @Override
        public void onBindSuccess() {
            successFlag = true;
            hideSubmitting();
            showApplyFinishPage();
        }

        @Override
        public void onBindFailure() {
            successFlag = false;
            hideSubmitting();
            AlertDialogParams alertDialogParams = new AlertDialogParams();
            alertDialogParams.setContent(getString(R.string.str_network_failed));
            alertDialogParams.setPositiveText(getString(R.string.str_ok));
            alertDialogParams.setNegativeText(getString(R.string.str_cancel));
            // Neither alert button resubmits from this class, so the user has to press apply again
            // to retry.
            startFragment(1002, alertDialogParams);
        }
    };

    @Override
    public void setupApplyViews() {
        // The same tip string is used for both weiboAuthTip and applyTip.
        weiboAuthTip.setText(getString(R.string.str_apply_cute_lord_tip));
        applyTip.setText(getString(R.string.str_apply_cute_lord_tip));
        titleBar.setTitle(getString(R.string.str_apply_cute_lord));

        applyInfoView = View.inflate(this, R.layout.layout_cute_lord_apply_info, null);
        phoneEdit = (EditText) applyInfoView.findViewById(R.id.et_layout_cute_lorad_apply_info_phone);
        phoneEdit.setHint(getString(R.string.str_apply_edit_phone_hint));
        // The watcher is attached before the view joins the layout, so the button state follows
        // the field from the first keystroke.
        phoneEdit.addTextChangedListener(phoneWatcher);

        applyInfoLayout.addView(applyInfoView);
    }

    @Override
    public void submitApply() {
        phone = phoneEdit.getText().toString();

        // A failed check disables the button, but afterTextChanged re-enables it on the next edit
        // if the field is not empty. For example, submitting 123 shows the toast and greys the
        // button, and typing one more digit turns it green again.
        if (!LoginHelper.isPhoneNumber(phone)) {
            Toast.makeText(this, getString(R.string.str_only_support_zh), Toast.LENGTH_LONG).show();
            applyButton.setClickable(false);
            applyButton.setBackgroundResource(R.drawable.bg_button_illegal);

        } else {
            StatisticsManager.peekInstance().reportTo("cutelord_click_apply_submit");
            // The keyboard is hidden and the request started before the submitting indicator is
            // shown. The result comes back only through applyCallback.
            KeyboardUtils.hideKeyboardForView(this, applyContent);
            HttpSceneBindAccount task = new HttpSceneBindAccount(phone, weiboProfile.toJson(), applyCallback);
            task.start();
            showSubmitting();
        }
    }

    TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only emptiness is tested here. Whether the text is a valid phone number is checked
            // later, in submitApply.
            if (s.length() > 0) {
                applyButton.setClickable(true);
                applyButton.setBackgroundResource(R.drawable.bg_button_style_green);

            } else {
                applyButton.setClickable(false);
                applyButton.setBackgroundResource(R.drawable.bg_button_illegal);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(getClass().getName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}

/*
 * Fills the shared apply screen for a themed capture request with three inputs: a theme, a date
 * picked from a dialog, and a phone number. One watcher on all three keeps the apply button
 * enabled only while none of them is empty. submitApply then checks theme, date and phone in that
 * order. If all pass, it sends them with weiboProfile's JSON through HttpSceneThemeInvite. The
 * callback clears the submitting state, shows either the finish page or a network-failure alert,
 * and records the outcome in successFlag.
 */
package com.lemon.faceu.stories;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.common.download.HttpSceneThemeInvite;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@NBSInstrumented
public class LiveCaptureActivity extends ApplyBaseActivity implements TraceFieldInterface {
    View applyInfoView;
    TextView timeText;
    EditText themeEdit;
    EditText phoneEdit;
    String theme;
    String time;
    String phone;
    /**
     * A new dialog is built on every tap of the date field, and this field keeps only the latest
     * one.
     */
    DatePickerDialog datePickerDialog;

    /**
     * Both outcomes set successFlag and hide the submitting indicator first. A failure shows an
     * alert under code 1002 and leaves the entered fields as they were.
     */
    HttpSceneThemeInvite.ThemeInviteCallback applyCallback = new HttpSceneThemeInvite.ThemeInviteCallback() {
        @Override
        public void onThemeSuccess() {
            successFlag = true;
            hideSubmitting();
            showApplyFinishPage();
        }

        @Override
        public void onThemeFailure() {
            successFlag = false;
            hideSubmitting();
            AlertDialogParams alertDialogParams = new AlertDialogParams();
            alertDialogParams.setContent(getString(R.string.str_network_failed));
            alertDialogParams.setPositiveText(getString(R.string.str_ok));
            alertDialogParams.setNegativeText(getString(R.string.str_cancel));
            startFragment(1002, alertDialogParams);
        }
    };

    View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // The picker always opens on the current day, not on a date already shown in timeText,
            // so picking again starts from today.
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            calendar.setTime(new Date());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            datePickerDialog = new DatePickerDialog(LiveCaptureActivity.this,
                    DatePickerDialog.THEME_HOLO_LIGHT, dateSetListener,
                    year, month, day);
            datePickerDialog.show();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * The date text is written without zero padding; for example, month index 2 and day 5 give a
     * string ending in -3-5. submitApply sends this exact string as time.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // month is zero-based
            timeText.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
        }
    };

    @Override
    public void setupApplyViews() {
        weiboAuthTip.setText(getString(R.string.str_apply_live_capture_tip));
        applyTip.setText(getString(R.string.str_apply_live_capture_tip));
        titleBar.setTitle(getString(R.string.str_apply_live_capture));

        applyInfoView = View.inflate(this, R.layout.layout_live_capture_apply_info, null);
        themeEdit = (EditText) applyInfoView.findViewById(R.id.et_layout_live_capture_apply_info_theme);
        // timeText is a TextView that gets its text from dateSetListener after the user picks a
        // date.
        timeText = (TextView) applyInfoView.findViewById(R.id.tv_layout_live_capture_apply_info_time);
        phoneEdit = (EditText) applyInfoView.findViewById(R.id.et_layout_live_capture_apply_info_phone);
        themeEdit.setHint(getString(R.string.str_apply_theme_hint));
        timeText.setHint(getString(R.string.str_apply_time_hint));
        phoneEdit.setHint(getString(R.string.str_apply_edit_phone_hint));
        // Theme, phone and picked date changes all rerun fieldWatcher.
        themeEdit.addTextChangedListener(fieldWatcher);
        phoneEdit.addTextChangedListener(fieldWatcher);
        timeText.addTextChangedListener(fieldWatcher);
        applyInfoLayout.addView(applyInfoView);
        timeText.setOnClickListener(timeClickListener);
    }

    @Override
    public void submitApply() {
        // All three values are read fresh at submit time. The checks run in the order theme, date,
        // phone and stop at the first failure.
        phone = phoneEdit.getText().toString();
        theme = themeEdit.getText().toString();
        time = timeText.getText().toString();

        // Each failed check shows a toast and disables the button. fieldWatcher turns it back on
        // at the next change to any field, as long as all three are non-empty. For example, a
        // filled theme and date with phone 123 fail only the phone check.
        if (StringUtils.isEmpty(theme)) {
            Toast.makeText(this, "主题未填写", Toast.LENGTH_LONG).show();
            applyButton.setBackgroundResource(R.drawable.bg_button_illegal);
            applyButton.setClickable(false);

        } else if (StringUtils.isEmpty(time)) {
            Toast.makeText(this, "时间未填写", Toast.LENGTH_LONG).show();
            applyButton.setBackgroundResource(R.drawable.bg_button_illegal);
            applyButton.setClickable(false);

        } else if (!LoginHelper.isPhoneNumber(phone)) {
            // Phone validity is checked only here; the watcher enables the button for any
            // non-empty phone text.
            Toast.makeText(this, getString(R.string.str_only_support_zh), Toast.LENGTH_LONG).show();
            applyButton.setBackgroundResource(R.drawable.bg_button_illegal);
            applyButton.setClickable(false);

        } else {
            StatisticsManager.peekInstance().reportTo("livecapture_click_apply_submit");
            KeyboardUtils.hideKeyboardForView(this, applyContent);
            // time is the unpadded year-month-day string written by dateSetListener.
            HttpSceneThemeInvite task = new HttpSceneThemeInvite(theme, time, phone, weiboProfile.toJson(), applyCallback);
            task.start();
            showSubmitting();
        }
    }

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

    /**
     * Shared by the theme, phone and date fields, so it ignores its Editable argument and works
     * out the state by reading the views directly.
     */
    TextWatcher fieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads all three fields and runs whenever any of them changes.
            if (phoneEdit.getText().toString().length() > 0 &&
                    themeEdit.getText().toString().length() > 0 &&
                    timeText.getText().toString().length() > 0) {
                applyButton.setClickable(true);
                applyButton.setBackgroundResource(R.drawable.bg_button_style_green);

            } else {
                applyButton.setClickable(false);
                applyButton.setBackgroundResource(R.drawable.bg_button_illegal);
            }
        }
    };
}

/*
 * Runs the final mail sign-up step: the user picks an ID, which is checked as it is typed and then
 * sent along with the regtoken from the verification step. textWatcher keeps the positive button
 * enabled only while the ID is valid, and both that button and the keyboard's action keys lead to
 * submit. On success, networkCallback stores the returned uid, token, nickname and ID in
 * AppContext, opens MainActivity and finishes the host activity. On failure it reports the result,
 * then shows either an inline tip for a taken ID or a dialog through the parent fragment, cast to
 * DialogCallback.
 */
package com.lemon.faceu.overseas.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.CharUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.view.CheckEditText;
import com.lemon.faceu.uimodule.widget.BaseFormFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterSetIdFragment extends BaseFormFragment {
    CheckEditText setIdView;
    String account;
    String password;
    /**
     * Regtoken issued by the verification step's success response; it is sent with every set-ID
     * request.
     */
    String regToken;
    Handler handler;

    /**
     * Lets the keyboard's action keys submit the form, under the same validity gate as the
     * positive button.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only key-down events are considered; a call with a null event returns false and
            // submits nothing.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                // In EditorInfo, 6 is IME_ACTION_DONE, 5 is IME_ACTION_NEXT, 1 is IME_ACTION_NONE,
                // and IME_NULL is 0.
                if (6 == actionId || 5 == actionId || actionId == 1 || actionId == android.view.inputmethod.EditorInfo.IME_NULL) {
                    handled = true;
                    // The key is consumed even when the ID is invalid, but submit runs only while
                    // the positive button is enabled.
                    if (isPositiveEnabled()) {
                        submit();
                    }
                }
            }
            return handled;
        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String id = editable.toString();
            if (id.length() > 20) {
                setIdView.setTips(getString(R.string.str_faceu_too_long));
                setPositiveEnabled(false);
                return;
            }

            if (id.length() > 0 && !CharUtils.isAsciiLetter(id.charAt(0))) {
                setIdView.setTips(getString(R.string.str_faceu_must_start_with_letter));
                setPositiveEnabled(false);
                return;
            }

            // Empty input clears any tip and disables the button without showing an error.
            if (id.length() == 0) {
                setIdView.setTips(null);
                setPositiveEnabled(false);
                return;
            }

            // 检查是否是非法字符
            boolean isValidChar = true;
            for (int i = 0; id.length() != 0 && i < id.length(); ++i) {
                char ch = id.charAt(i);
                // Underscore, ASCII letters and anything Character.isDigit accepts pass; isDigit
                // accepts Unicode digits from other scripts as well as 0 to 9.
                if (ch != '_' && !Character.isDigit(ch) && !CharUtils.isAsciiLetter(ch)) {
                    isValidChar = false;
                    break;
                }
            }
            if (!isValidChar) {
                setIdView.setTips(getString(R.string.str_faceu_contain_invalid_char));
                setPositiveEnabled(false);
                return;
            }

            // Reaching this line means every check passed, so the button is enabled and any
            // earlier tip is cleared.
            setPositiveEnabled(id.length() > 0);
            if(isPositiveEnabled()) {
                setIdView.setTips(null);
            }
        }
    };

    HttpRequest.Listener networkCallback = new HttpRequest.Listener() {
        @Override
        public void onSslError(HttpRequest request) {
            if (getActivity() == null)
                return;

            hideProgress();
            DialogConfig config = new DialogConfig();
            config.title = getString(R.string.str_network_is_unsafe);
            config.confirmText = getString(R.string.str_ok);
            ((DialogCallback) getParentFragment()).showDialog(config);
        }

        @Override
        public void onSuccess(HttpRequest request, JSONObject responseJson) {
            if (getActivity() == null)
                return;

            hideProgress();

            // As in the verify step, a missing ret reads as -1, and only 0 continues here.
            int ret = responseJson.optInt("ret", -1);
            if (0 != ret) {
                onFailure(request, responseJson);
                return;
            }

            JSONObject dataJson = responseJson.optJSONObject("data");
            String uid;
            String token;
            String name;
            String faceID;
            // All four fields are required; if data is absent or any one of them is missing, the
            // catch routes the reply to onFailure.
            try {
                uid = dataJson.getString("uid");
                token = dataJson.getString("token");
                name = dataJson.getString("nickname");
                faceID = dataJson.getString("faceid");
            } catch (Exception e) {
                Logger.e("OSFaceuInputFragment", "setId scene failed, " + e.getMessage());
                onFailure(request, responseJson);
                return;
            }

            // Success is reported before the account is saved or the next screen is opened.
            HashMap<String, String> customMap = new HashMap<>();
            customMap.put("result", "successed");
            customMap.put("enter_from", "login_via_mail");
            StatisticsManager.peekInstance().reportTo("login_return_result", customMap, new ReportType[]{ReportType.TOUTIAO, ReportType.FACEU, ReportType.UM});

            DeviceInfo.refresh();
            // Stores the account argument, but saveAccountInfo below takes the name from
            // AppContext; the remaining fields are filled with empty strings, zeros and false.
            AppContext.getInstance().setAccount(account);
            AppContext.getInstance().saveAccountInfo(uid, AppContext.getInstance().getAccountName(), faceID,
                    "",
                    0, token, name,
                    "", "", "",
                    "", false, 0, 0);

            AppContext.getInstance().setLoginFlags(false, false);
            // Starts MainActivity with launch_case set to login_page and a fade transition, then
            // finishes the activity hosting this form.
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("launch_case", "login_page");
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            if(getActivity() != null) {
                getActivity().finish();
            }
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject responseJson) {
            if (getActivity() == null)
                return;

            hideProgress();

            HashMap<String, String> customMap  = new HashMap<>();
            customMap.put("result", "failed");
            customMap.put("enter_from", "login_via_mail");
            StatisticsManager.peekInstance().reportTo("login_return_result", customMap, new ReportType[]{ReportType.TOUTIAO, ReportType.FACEU, ReportType.UM});

            int ret = -1;
            if (null != responseJson) {
                ret = responseJson.optInt("ret", -1);
            }

            // Code 3015 only shows the inline used-ID tip, with no dialog, so the keyboard stays
            // up for another try.
            if (3015 == ret) {
                setIdView.setTips(getString(R.string.str_setid_faceu_used));
                return;
            }

            // The keyboard is hidden while the dialog shows, and the dialog's confirm button opens
            // it again on the ID field.
            KeyboardUtils.hideKeyboardForText(getActivity(), setIdView.getEditText());
            DialogConfig config = new DialogConfig();
            config.confirmText = getString(R.string.str_ok);
            config.title = getString(R.string.str_network_failed);
            config.confirmClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSEventTraceEngine.onClickEventEnter(view, this);
                    KeyboardUtils.showKeyboard(setIdView.getEditText(), InputMethodManager.SHOW_IMPLICIT, true);
                    NBSEventTraceEngine.onClickEventExit();
                }
            };
            ((DialogCallback) getParentFragment()).showDialog(config);
        }
    };

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Both events are reported once each time the fragment is created.
        StatisticsManager.peekInstance().reportTo("show_create_faceu");
        StatisticsManager.peekInstance().reportTo("register_enter_faceu_id", ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_register_set_faceu;
    }

    @Override
    protected void onContentViewCreated(View rootView) {
        handler = new Handler();
        setIdView = (CheckEditText)rootView.findViewById(R.id.et_set_faceu);
        // Showing the keyboard is posted so it runs after the focus request and the setup below.
        handler.post(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboardWithMode(setIdView.getEditText(), InputMethodManager.SHOW_IMPLICIT);
            }
        });

        setIdView.requestFocus();
        if (null != getArguments()) {
            account = getArguments().getString("account");
            password = getArguments().getString("password");
            regToken = getArguments().getString("regtoken");
        }

        setIdView.setmLimit(false);
        setIdView.getEditText().addTextChangedListener(textWatcher);
        setIdView.getEditText().setOnEditorActionListener(editorActionListener);
        setTitleText(getString(R.string.str_setid_faceu_title));
        setIdView.setHintText(getResources().getString(R.string.str_setid_edit_hint));
        setNegativeText(getString(R.string.str_prev_step));
        setPositiveText(getString(R.string.str_finish));
        // The button starts disabled, and only textWatcher enables it once the ID is valid.
        setPositiveEnabled(false);
    }

    /**
     * Reads the field directly and returns without a request if it is empty; otherwise it queues
     * the request and then shows progress, and networkCallback hides progress on every reply.
     */
    void submit() {
        final String id = setIdView.getEditText().getText().toString();
        if (StringUtils.isEmpty(id)) {
            return;
        }

        Map<String, Object> paramMap = new HashMap<>();
        // As in the verify step, the address comes from AppContext's account name rather than the
        // account argument.
        paramMap.put("mailaddr", AppContext.getInstance().getAccountName());
        paramMap.put("faceid", id);
        paramMap.put("regtoken", regToken);
        HttpRequest httpRequest = new HttpRequest(ApiUrls.mailRegSetFaceIdUrl, paramMap, Looper.getMainLooper());
        httpRequest.setListener(networkCallback);
        TaskRunner.execute(httpRequest, "set_id_scene");
        showProgress();
    }

    @Override
    protected void onNegativeClick() {
        finish();
        ((DialogCallback) getParentFragment()).onBackRequested();
    }

    @Override
    protected void onPositiveClick() {
        // Reports the click and then submits; the button can only be pressed while textWatcher has
        // marked the ID valid.
        StatisticsManager.peekInstance().reportTo("register_click_next_step_after_fill_in_identifying_code", ReportType.TOUTIAO, ReportType.FACEU);
        submit();
    }
}

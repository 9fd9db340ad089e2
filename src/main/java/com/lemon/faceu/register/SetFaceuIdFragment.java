/*
 * Runs the step where a user picks an ID: it checks the typed ID on every edit and enables the
 * finish button only when the ID is valid. It then posts the phone number, a fixed country code,
 * the ID and a registration token, and hands the result to the listener below. On success it opens
 * RegisterAddFriendsActivity with the returned account data and finishes the hosting activity.
 * Errors and SSL problems are shown through dialogs requested from the parent fragment, so the
 * parent must implement DialogCallback. The arguments "phone" and "regtoken" are read when the
 * view is created and must be set before the ID is submitted.
 */
package com.lemon.faceu.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.sdk.utils.CharUtils;
import com.lemon.faceu.uimodule.addfriends.RegisterAddFriendsActivity;
import com.lemon.faceu.uimodule.view.CheckEditText;
import com.lemon.faceu.uimodule.widget.BaseFormFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetFaceuIdFragment extends BaseFormFragment {
    CheckEditText faceIdInput;
    String phone;
    String password;
    /**
     * Read from the "regtoken" argument; stays null if the fragment has no arguments and is then
     * sent as null.
     */
    String regToken;
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reported once each time the fragment is created, not on every view recreation.
        StatisticsManager.peekInstance().reportTo("show_create_faceu");
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_register_set_faceu;
    }

    @Override
    protected void onContentViewCreated(View root) {
        // The handler is bound to the thread that creates the view; posting the keyboard call lets
        // it run after this method returns, when focus has already been requested below.
        handler = new Handler();
        faceIdInput = (CheckEditText)root.findViewById(R.id.et_set_faceu);
        handler.post(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboardWithMode(faceIdInput.getEditText(), InputMethodManager.SHOW_IMPLICIT);
            }
        });

        faceIdInput.requestFocus();
        if (null != getArguments()) {
            phone = getArguments().getString("phone");
            password = getArguments().getString("password");
            regToken = getArguments().getString("regtoken");
        }
        faceIdInput.setmLimit(false);
        faceIdInput.getEditText().addTextChangedListener(textWatcher);
        faceIdInput.getEditText().setOnEditorActionListener(editorActionListener);
        setTitleText(getString(R.string.str_setid_faceu_title));
        faceIdInput.setHintText(getResources().getString(R.string.str_setid_edit_hint));
        setNegativeText(getString(R.string.str_prev_step));
        setPositiveText(getString(R.string.str_finish));
        // The button starts disabled; only the text watcher turns it on, and both submit paths
        // depend on that state.
        setPositiveEnabled(false);
    }

    /**
     * Keyboard actions go through the same enabled check as the finish button. Returning true for
     * these actions even when nothing is submitted consumes them, so the IME's default handling
     * for them does not run.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME actions arrive without a key event
            if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT ||
                            actionId == EditorInfo.IME_ACTION_NONE ||
                            actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
                if (isPositiveEnabled()) {
                    submitFaceId();
                }
                return true;
            } else {
                return false;
            }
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
        public void afterTextChanged(Editable s) {
            String content = s.toString();
            if (content.length() > 20) {
                faceIdInput.setTips(getString(R.string.str_faceu_too_long));
                setPositiveEnabled(false);
            } else if (content.length() > 0 && !CharUtils.isAsciiLetter(content.charAt(0))) {
                faceIdInput.setTips(getString(R.string.str_faceu_must_start_with_letter));
                setPositiveEnabled(false);
            } else if (content.length() == 0) {
                faceIdInput.setTips(null);
                setPositiveEnabled(false);
            } else {
                for (int i = 0; i < content.length(); ++i) {
                    char c = content.charAt(i);
                    if (!(c == '_' || Character.isDigit(c) || CharUtils.isAsciiLetter(c))) {
                        faceIdInput.setTips(getString(R.string.str_faceu_contain_invalid_char));
                        setPositiveEnabled(false);
                        return;
                    }
                }

                // Here the length is between 1 and 20, the first character is a letter and every
                // character is allowed, so the button is enabled and the tip is cleared.
                setPositiveEnabled(content.length() > 0);
                if (isPositiveEnabled()) {
                    faceIdInput.setTips(null);
                }
            }
        }
    };

    void submitFaceId() {
        String faceId = faceIdInput.getEditText().getText().toString();
        // Guards the submit path triggered by the button, which does not check the text itself.
        if (StringUtils.isEmpty(faceId)) {
            return;
        }

        Map<String, Object> queryKV = new HashMap<>();
        queryKV.put("phone", phone);
        // The country code is always sent as "86", whatever the phone number is.
        queryKV.put("councode", "86");
        queryKV.put("faceid", faceId);
        queryKV.put("regtoken", regToken);
        // Passing the main looper makes the listener callbacks arrive on the UI thread, so they
        // can touch views directly.
        HttpRequest request = new HttpRequest(ApiUrls.setIdUrl, queryKV, Looper.getMainLooper());
        request.setListener(requestCallback);
        TaskRunner.execute(request, "set_id_scene");
        // Every callback below hides this progress, but only when getActivity() is not null.
        showProgress();
    }

    /**
     * Each callback first checks getActivity() so that a fragment that has been detached while the
     * request ran does not touch views or resources.
     */
    HttpRequest.Listener requestCallback = new HttpRequest.Listener() {
        @Override
        public void onSslError(HttpRequest request) {
            // Casting the parent to DialogCallback throws ClassCastException if the parent does
            // not implement it.
            if (getActivity() != null) {
                hideProgress();
                DialogConfig dialogConfig = new DialogConfig();
                dialogConfig.title = getString(R.string.str_network_is_unsafe);
                dialogConfig.confirmText = getString(R.string.str_ok);
                ((DialogCallback) getParentFragment()).showDialog(dialogConfig);
            }
        }

        @Override
        public void onSuccess(HttpRequest request, JSONObject retObj) {
            if (getActivity() != null) {
                hideProgress();
                // A missing "ret" defaults to -1, so any answer without an explicit 0 goes to the
                // failure path, which reports a failed result.
                if (retObj.optInt("ret", -1) != 0) {
                    this.onFailure(request, retObj);
                } else {
                    JSONObject dataObj = retObj.optJSONObject("data");
                    String uid;
                    String token;
                    String nickName;
                    String faceuId;
                    String tea;
                    // A missing "data" object makes dataObj null, and the resulting
                    // NullPointerException is caught like a missing field. In both cases onFailure
                    // receives retObj with "ret" 0, which is not 3015, so the network-failed
                    // dialog is shown.
                    try {
                        uid = dataObj.getString("uid");
                        token = dataObj.getString("token");
                        nickName = dataObj.getString("nickname");
                        faceuId = dataObj.getString("faceid");
                        tea = dataObj.getString("key");
                    } catch (Exception e) {
                        Logger.e("RegisterFaceuFragment", "setId scene failed, " + e.getMessage());
                        this.onFailure(request, retObj);
                        return;
                    }
                    Map<String,String>param = new HashMap<>();
                    param.put("result","successed");
                    param.put("enter_from","login_via_mobile");
                    StatisticsManager.peekInstance().reportTo("login_return_result",param, ReportType.TOUTIAO,ReportType.FACEU);

                    // The intro, block and like extras are fixed defaults because this response
                    // carries none of them.
                    Intent intent = new Intent(getActivity(), RegisterAddFriendsActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("faceuId", faceuId);
                    intent.putExtra("token", token);
                    intent.putExtra("phone", phone);
                    intent.putExtra("nickname", nickName);
                    intent.putExtra("xxteakey", tea);
                    intent.putExtra("introPicUrl", "");
                    intent.putExtra("introVideoUrl", "");
                    intent.putExtra("blockFriends", false);
                    intent.putExtra("introStatus", 0);
                    intent.putExtra("likeCount", 0);
                    // The flags start the next screen in a new task and clear activities above it;
                    // the hosting activity is then finished so the user cannot return to this
                    // step.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    Activity activity = getActivity();
                    if (null != activity) {
                        activity.finish();
                    }
                }
            }
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject retObj) {
            if (getActivity() != null) {
                hideProgress();
                Map<String,String>param = new HashMap<>();
                param.put("result","failed");
                param.put("enter_from","login_via_mobile");
                StatisticsManager.peekInstance().reportTo("login_return_result",param,ReportType.TOUTIAO,ReportType.FACEU);
                // A null retObj is treated as code -1 and shows the generic dialog.
                int retCode = retObj == null ? -1 : retObj.optInt("ret", -1);
                // This code keeps the keyboard open and shows an inline tip so the user can edit
                // the ID in place; every other code hides the keyboard and shows a dialog whose
                // confirm button reopens the keyboard.
                if (3015 == retCode) { // faceu id already used
                    faceIdInput.setTips(getString(R.string.str_setid_faceu_used));
                } else {
                    KeyboardUtils.hideKeyboardForText(getActivity(), faceIdInput.getEditText());
                    DialogConfig dialogConfig = new DialogConfig();
                    dialogConfig.confirmText = getString(R.string.str_ok);
                    dialogConfig.title = getString(R.string.str_network_failed);
                    dialogConfig.confirmClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The trace enter and exit calls wrap the click body.
                            NBSEventTraceEngine.onClickEventEnter(view, this);
                            KeyboardUtils.showKeyboard(faceIdInput.getEditText(), InputMethodManager.SHOW_IMPLICIT, true);
                            NBSEventTraceEngine.onClickEventExit();
                        }
                    };
                    ((DialogCallback) getParentFragment()).showDialog(dialogConfig);
                }
            }
        }
    };

    @Override
    protected void onNegativeClick() {
        // The fragment is finished before the parent is asked to handle going back.
        finish();
        ((DialogCallback) getParentFragment()).onBackRequested();
    }

    @Override
    protected void onPositiveClick() {
        // The click is always reported, even when submitFaceId then returns early on empty text.
        StatisticsManager.peekInstance().reportTo(
                "register_click_next_step_after_fill_in_identifying_code",ReportType.TOUTIAO, ReportType.FACEU);
        submitFaceId();
    }
}

/*
 * Shows a popup for editing the signed-in user's nickname and sex and saving them to the server.
 * initContent wires the views, loads the account's values and disables Save. The text watcher and
 * the sex buttons enable Save again once the nickname holds a non-space character. Save, or an
 * editor action on a non-empty field, runs onPositiveClick, which sends an
 * HttpSceneEditPersonalInfo. saveCallback moves to the main thread and either finishes with
 * RESULT_OK or shows a retry alert, and the destroyed flag keeps a late result away from a view
 * that is gone.
 */
package com.lemon.faceu.strangervoip;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpSceneEditPersonalInfo;
import com.lemon.faceu.common.util.EditTextUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.widget.PopupFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class EditInfoFragment extends PopupFragment {
    Button maleButton;
    Button femaleButton;
    Button clearButton;
    EditText nicknameEdit;
    /**
     * Holds whatever value selectSex last received, including values other than 1 or 2, and that
     * value is sent unchanged on save.
     */
    int sex;
    /**
     * Set in onDestroyView and checked by the runnable that saveCallback posts.
     */
    boolean destroyed = false;
    /**
     * selectSex swaps these text colors: the selected button gets white text and the other button
     * gets green.
     */
    int whiteColor;
    int greenColor;

    /**
     * Created in initContent on the main Looper so saveCallback can move result handling onto the
     * main thread.
     */
    Handler mainHandler;

    @Override
    public Animation createEnterAnimation() {
        return AnimationUtils.loadAnimation(getContext(), R.anim.anim_popup_in_special);
    }

    public boolean useEnterAnimation() {
        return true;
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.layout_edit_info;
    }

    @Override
    protected void initContent(FrameLayout parent) {
        mainHandler = new Handler(Looper.getMainLooper());
        setTitleText(getString(R.string.str_edit_personal_info));
        setNegativeText(getString(R.string.str_cancel));
        setPositiveText(getString(R.string.str_save));

        maleButton = (Button) parent.findViewById(R.id.btn_edit_info_male);
        femaleButton = (Button) parent.findViewById(R.id.btn_edit_info_female);
        clearButton = (Button) parent.findViewById(R.id.btn_edit_info_clear);
        nicknameEdit = (EditText) parent.findViewById(R.id.et_edit_info_nickname);

        whiteColor = ContextCompat.getColor(getContext(), R.color.white);
        greenColor = ContextCompat.getColor(getContext(), R.color.app_green);

        // This runs before the nickname is filled in, so its Save check reads whatever the field
        // holds before setText. The setPositiveEnabled(false) at the end of initContent overrides
        // the result anyway.
        selectSex(AppContext.getInstance().getAccount().getSex());
        // setText here fires nicknameWatcher only if it is already attached; it is added below, so
        // Save remains disabled by the later setPositiveEnabled(false) call.
        nicknameEdit.setText(AppContext.getInstance().getAccount().getNickname());

        KeyboardUtils.showKeyboardDelayed(nicknameEdit);

        nicknameEdit.addTextChangedListener(nicknameWatcher);
        // Listeners fire in the order they were added, so nicknameWatcher sees each change before
        // the EditTextUtils watcher built with the limit 20.
        nicknameEdit.addTextChangedListener(EditTextUtils.createLengthLimitWatcher(nicknameEdit, 20));
        nicknameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these four actions submits directly when the text is non-empty. Returning
                // false leaves the IME's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_NONE ||
                        actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    if (!StringUtils.isEmpty(nicknameEdit.getText().toString())) {
                        onPositiveClick();
                    }
                }
                return false;
            }
        });

        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                selectSex(1);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                selectSex(2);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                nicknameEdit.setText("");
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        // Save stays disabled until the user edits the text or taps a sex button, since both
        // re-evaluate it.
        setPositiveEnabled(false);
    }

    @Override
    protected void onNegativeClick() {
        finish();
    }

    @Override
    protected void onPositiveClick() {
        KeyboardUtils.hideKeyboardForView(getActivity(), nicknameEdit);

        showProgress();

        // The nickname is sent only when it is non-empty, but sex is always sent. If the account's
        // sex was neither 1 nor 2 and no button was tapped, that raw value is sent.
        HttpSceneEditPersonalInfo scene = new HttpSceneEditPersonalInfo(saveCallback);
        String nickname = nicknameEdit.getText().toString();
        if (!StringUtils.isEmpty(nickname)) {
            scene.setNickname(nickname);
        }

        scene.setSex(sex);
        scene.start();
    }

    // 1 = male, 2 = female
    void selectSex(int sex) {
        String nickname = nicknameEdit.getText().toString();
        // Save is enabled only if the nickname has a character other than a plain space. For
        // example, "a b" becomes "ab" and enables Save, while "   " becomes "" and disables it.
        // Tabs and other whitespace still count as content.
        setPositiveEnabled(nickname.length() > 0 && (nickname.replace(" ", "").length() > 0));

        this.sex = sex;
        if (sex == 1) {
            maleButton.setSelected(true);
            femaleButton.setSelected(false);
            maleButton.setTextColor(whiteColor);
            femaleButton.setTextColor(greenColor);
        } else if (sex == 2) {
            maleButton.setSelected(false);
            femaleButton.setSelected(true);
            maleButton.setTextColor(greenColor);
            femaleButton.setTextColor(whiteColor);
        }
    }

    @Override
    public void onDestroyView() {
        KeyboardUtils.hideKeyboardForView(getContext(), nicknameEdit);
        // Set before super.onDestroyView so that any save result posted afterward is ignored.
        destroyed = true;
        super.onDestroyView();
    }

    HttpSceneEditPersonalInfo.EditPersonalInfoListener saveCallback = new HttpSceneEditPersonalInfo.EditPersonalInfoListener() {
        @Override
        public void onResult(final boolean result) {
            // Always posts to the main handler, so the UI calls run on the main thread whatever
            // thread delivers the result.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        if (result) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            hideProgress();
                            AlertDialogParams params = new AlertDialogParams();
                            params.setContent(AppContext.getInstance().getContext().getString(R.string.str_save_failed_and_retry));
                            params.setPositiveText(getString(R.string.str_ok));
                            // The failure alert opens with request code 0. Progress is hidden
                            // first, so the user can press Save again.
                            startFragmentForResult(0, params.toProvider());
                        }
                    }
                }
            });
        }
    };

    TextWatcher nicknameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            // Uses the same space-stripping rule as selectSex, so both paths agree on when Save is
            // enabled.
            setPositiveEnabled(text.length() != 0 && (text.replace(" ", "").length() > 0));

            // The clear button shows for any text, even spaces only, while Save may stay disabled.
            // INVISIBLE keeps the button's layout space.
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.INVISIBLE);
            }
        }
    };
}

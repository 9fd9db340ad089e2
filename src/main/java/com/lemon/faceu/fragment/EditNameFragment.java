/*
 * Popup that edits either a contact's remark name (edit_type 0) or the user's own nickname
 * (edit_type 1), as chosen from the arguments in initContent. The text watcher keeps the clear
 * button, and for nicknames the Save button, in step with the text; a second watcher from
 * EditTextUtils with limit 20 is also attached. Save notifies startListener, starts the matching
 * HTTP request and closes the popup at once. The request's callback later updates local storage
 * and reports the outcome to editListener. Both listeners stay null unless a subclass assigns
 * them, as FriendEditFragment does in onAttach.
 */
package com.lemon.faceu.fragment;

import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lemon.faceu.common.download.HttpSceneEditNickName;
import com.lemon.faceu.common.download.HttpSceneEditRemarkName;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.common.util.EditTextUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.widget.PopupFragment;
import com.lemon.faceuoversea.R;

public class EditNameFragment extends PopupFragment {

    /**
     * 0 edits a remark name and 1 edits the nickname; onPositiveClick sends the nickname request
     * for any value other than 0.
     */
    int editType;
    ContactsInfo targetInfo;
    /**
     * Text captured in onPositiveClick and read again by the callbacks when the server answers.
     */
    String mName;
    /**
     * Uid from the 'edit_uid' argument. It is only passed through to the listeners; the requests
     * use targetInfo.getUid().
     */
    String mUid;
    EditText editText;
    Button clearButton;
    FragmentResultListener editListener;
    FriendDataListener startListener;

    @Override
    protected int getContentLayoutRes() {
        return R.layout.layout_editname_fragment;
    }

    @Override
    protected void initContent(FrameLayout frameLayout) {
        targetInfo = (ContactsInfo) getArguments().getSerializable("target_info");
        editType = getArguments().getInt("edit_type");
        mUid = getArguments().getString("edit_uid");
        editText = (EditText) frameLayout.findViewById(R.id.et_editname);
        clearButton = (Button) frameLayout.findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(clearClickListener);

        if (editType == 0) {
            // The title shows the contact's Faceu ID in a different color from the text around it,
            // built as HTML and parsed with Html.fromHtml.
            String uidHtml = "<font color=\"#32dac3\">" + targetInfo.getFaceId() + "</font>";
            Spanned titleText = Html.fromHtml("<font color=\"#000000\">编辑 </font>" + uidHtml + "<font color=\"#000000\"> 的备注名</font>");
            setTitle(titleText);
            String remarkText = targetInfo.getDisplayName();
            editText.setText(remarkText);
            editText.setSelection(remarkText.length());
            editText.setHint("备注名");
        } else if (editType == 1) {
            setTitleText(getString(R.string.str_my_nickname));
            editText.setHint(getString(R.string.str_nickname));
            String nickName = targetInfo.getNickname();
            if (StringUtils.isEmpty(nickName)) {
                // With no nickname the field stays empty and the clear button starts hidden; the
                // watcher shows the button again once text is typed.
                clearButton.setVisibility(View.INVISIBLE);
            } else {
                editText.setText(nickName);
                editText.setSelection(nickName.length());
            }
            editText.setHint(getResources().getString(R.string.str_nickname));
        }

        setNegativeText(getString(R.string.str_cancel));
        setPositiveText(getString(R.string.str_save));
        // Save starts enabled in both modes. For nicknames the watcher re-checks it only after the
        // first text change.
        setPositiveEnabled(true);

        editText.setOnFocusChangeListener(focusListener);
        editText.addTextChangedListener(textWatcher);
        editText.requestFocus();

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_NONE ||
                        actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    // Empty or all-space text saves the remark, but cancels a nickname edit, matching
                    // the watcher, which never enables Save for a blank nickname.
                    if (StringUtils.isEmpty(editText.getText().toString().replace(" ", ""))) {
                        if (editType == 0) {
                            onPositiveClick();
                        } else if (editType == 1) {
                            onNegativeClick();
                        }
                    } else {
                        onPositiveClick();
                    }
                }
                return false;
            }
        });

        // Added after textWatcher, so on each change textWatcher runs first and this length
        // watcher second.
        editText.addTextChangedListener(EditTextUtils.createLengthLimitWatcher(editText, 20));
    }

    @Override
    protected void onNegativeClick() {
        KeyboardUtils.hideKeyboardForText(getActivity(), editText);
        finish();
    }

    @Override
    protected void onPositiveClick() {
        KeyboardUtils.hideKeyboardForText(getActivity(), editText);

        // startListener hears of the edit, with mUid, before the request starts, even though this
        // popup closes at the end of the method.
        if (startListener != null) {
            startListener.onEditStart(mUid);
        }
        mName = editText.getText().toString();
        if (editType == 0) {
            HttpSceneEditRemarkName remarkName = new HttpSceneEditRemarkName(targetInfo.getUid(), mName, remarkCallback);
            remarkName.start();
        } else {
            // The nickname path changes the stored copy of the contact, fetched by uid, and sends
            // that object; nameCallback later updates targetInfo separately.
            ContactsInfo info = AppContext.getInstance().getAccount().getContactStorage().getContact(targetInfo.getUid());
            info.setNickname(mName);
            HttpSceneEditNickName nickName = new HttpSceneEditNickName(info, nameCallback);
            nickName.start();
        }
        // Closes at once without waiting for the server; the outcome arrives only through
        // nameCallback or remarkCallback.
        finish();
    }

    View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing empty text does nothing. Otherwise the change fires textWatcher, which
            // hides this button and, for nicknames, disables Save.
            if (!StringUtils.isEmpty(editText.getText().toString())) {
                TextKeyListener.clear(editText.getText());
                editText.requestFocus();
                KeyboardUtils.showKeyboardDefault(editText);
            }
        }
    };

    /**
     * On success the nickname goes into targetInfo, contact storage and the saved login for the
     * current account, if one is stored. Either outcome is reported to editListener with mUid.
     */
    HttpSceneEditNickName.EditNickNameCallback nameCallback = new HttpSceneEditNickName.EditNickNameCallback() {
        @Override
        public void onEditNickNameResult(boolean success) {
            if (success) {
                targetInfo.setNickname(mName);
                AppContext.getInstance().getAccount().getContactStorage().updateContact(targetInfo);
                LoginInfo info = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
                if (info != null) {
                    info.setNickname(mName);
                    LoginHelper.saveLoginInfo(info);
                }
                if (editListener != null) {
                    editListener.onEditComplete(true, mUid);
                }

            } else {
                if (editListener != null) {
                    editListener.onEditComplete(false, mUid);
                }
            }
        }
    };

    /**
     * A successful remark updates targetInfo and contact storage but not the saved login, then
     * reports to editListener in the same way as nameCallback.
     */
    HttpSceneEditRemarkName.EditRemarkNameListener remarkCallback = new HttpSceneEditRemarkName.EditRemarkNameListener() {
        @Override
        public void onResult(boolean success) {
            if (success) {
                targetInfo.setRemarkName(mName);
                AppContext.getInstance().getAccount().getContactStorage().updateContact(targetInfo);
                if (editListener != null) {
                    editListener.onEditComplete(true, mUid);
                }
            } else {
                if (editListener != null) {
                    editListener.onEditComplete(false, mUid);
                }
            }
        }
    };

    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (b) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showKeyboardWithMode(editText, 1);
                    }
                });
            }
        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only nickname edits control Save. allSpaces ends true only when the text has at
            // least one non-space character: 'a b' enables Save, while '' and '   ' disable it.
            // Remark edits leave Save enabled, so a blank remark can be saved.
            if (editType == 1) {
                String currentText = editText.getText().toString();
                boolean allSpaces = true;
                if (StringUtils.isEmpty(currentText)) {
                    allSpaces = false;
                } else if (currentText.replace(" ", "").length() <= 0) {
                    allSpaces = false;
                }
                setPositiveEnabled(allSpaces);
            }
            // The clear button is visible exactly when the changed text s is non-empty.
            clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Implemented by the host; success is false when the server request fails.
     */
    public interface FragmentResultListener {
        void onEditComplete(boolean success, String myUid);
    }

    /**
     * Called from onPositiveClick before the request is sent.
     */
    public interface FriendDataListener {
        void onEditStart(String myUid);
    }
}

/*
 * Shows a popup in which the user writes a friend-request message to a target user, then hands
 * that message to the parent fragment. initContent reads the target and sender details from the
 * arguments, builds the title and pre-fills the editor with a greeting that names the sender. It
 * also wires the keyboard and the send actions. onPositiveClick runs from the send button or from
 * an editor action: it hides the keyboard, passes uid, message and channel to the OnApplyListener
 * captured in onAttach, and closes the popup.
 */
package com.lemon.faceu.uimodule.widget;

import android.app.Activity;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.EditTextUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class ApplyMessageFragment extends PopupFragment
{
    String mUid;
    EditText messageEdit;
    Button clearButton;
    int sendChannel;
    String targetFaceuId, targetNickname;

    /**
     * When true, the sender name comes from the arguments; when false, it comes from the current
     * account's own contact entry.
     */
    boolean registerApply = false;
    String userFaceuId, userNickname;
    /**
     * Stays null when the parent is not an OnApplyListener; sending then only closes the popup.
     */
    OnApplyListener applyListener;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A parent that does not implement OnApplyListener makes this cast throw, and the
            // exception is only logged. A null parent casts to null.
            applyListener = (OnApplyListener) getParentFragment();
        } catch (Exception e)
        {
            Logger.e("onAttach error", e.toString());
        }
    }

    @Override
    protected int getContentLayoutRes()
    {
        return R2.LayoutResources.layout_applymsg_fragment;
    }

    @Override
    protected void initContent(FrameLayout fl)
    {
        // These keys contain spaces and must match the ones the caller puts in the bundle; a
        // missing string key gives null.
        mUid = getArguments().getString("target uid");
        targetFaceuId = getArguments().getString("target faceuid");
        targetNickname = getArguments().getString("target nickname");
        sendChannel = getArguments().getInt("send channel");

        registerApply = getArguments().getBoolean("if_register_apply", false);
        userFaceuId = getArguments().getString("user_faceu_id", "");
        userNickname = getArguments().getString("user_nickname", "");

        messageEdit = (EditText) fl.findViewById(R2.IdResources.et_apply_message);
        clearButton = (Button) fl.findViewById(R2.IdResources.btn_apply_msg_clear);

        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                messageEdit.setText("");
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        String targetStr;

        // The nickname is preferred and the id is the fallback; for example, an empty nickname
        // with id "abc" puts "abc" in the title.
        if (StringUtils.isEmpty(targetNickname))
        {
            targetStr = targetFaceuId;
        } else
        {
            targetStr = targetNickname;
        }

        String fullStr = "<font color=\"#000000\">给 </font><font color=\"#32dac3\">" + targetStr
                         + "</font><font color=\"#000000\"> 发送好友申请</font>";
        Spanned spanned = Html.fromHtml(fullStr);
        setTitle(spanned);

        String userStr;
        // For example, with registerApply set, an empty user_nickname and user_faceu_id "u1", the
        // greeting names "u1".
        if (registerApply)
        {
            userStr = userFaceuId;
            if (!StringUtils.isEmpty(userNickname))
            {
                userStr = userNickname;
            }
        } else
        {
            userStr = AppContext.getInstance().getAccount().getContactStorage()
                    .getContact(AppContext.getInstance().getAccount().getUid()).getDisplayName();
        }
        userStr = "我是" + userStr;
        messageEdit.setText(userStr);
        // Puts the cursor after the pre-filled greeting, so typing continues after it.
        messageEdit.setSelection(userStr.length());
        // The listener is attached before requestFocus, so that focus request already brings up
        // the keyboard.
        messageEdit.setOnFocusChangeListener(focusListener);
        messageEdit.requestFocus();


        messageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Each of these actions sends. Returning false leaves the event unconsumed, so the
                // editor still applies its default handling.
                if (actionId == EditorInfo.IME_ACTION_NONE
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_NULL)
                {
                    onPositiveClick();
                }
                return false;
            }
        });

        // Caps the message at 20 through the shared length-limit watcher.
        messageEdit.addTextChangedListener(EditTextUtils.createLengthLimitWatcher(messageEdit, 20));

        setNegativeText(getString(R2.StringResources.str_cancel));
        setPositiveText(getString(R2.StringResources.str_settings_send_feedback));
    }

    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus)
            {
                // The Handler binds to the calling thread's looper. Posting defers the keyboard
                // request until the current focus change has finished.
                Handler handler = new Handler();
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        KeyboardUtils.showKeyboardWithMode(messageEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        }
    };

    @Override
    protected void onNegativeClick()
    {
        KeyboardUtils.hideKeyboardForText(getActivity(), messageEdit);

        finish();
    }

    @Override
    protected void onPositiveClick()
    {
        // The text is read before the keyboard hides and the popup finishes; it is passed as
        // typed, and it may be empty.
        String message = messageEdit.getText().toString();

        KeyboardUtils.hideKeyboardForText(getActivity(), messageEdit);

        if (applyListener != null)
        {
            applyListener.onApply(mUid, message, sendChannel);
        }

        finish();
    }

    /**
     * Implemented by the parent fragment to receive the target uid, the message text and the send
     * channel.
     */
    public interface OnApplyListener
    {
        void onApply(String uid, String msg, int channel);
    }

}

/*
 * Shows and hides the soft keyboard through InputMethodManager, including a delayed show posted to
 * the calling thread's Handler.
 */
package com.lemon.faceu.common.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {
    static int softInputMode = 0;

    public static void setSoftInputMode(int _mode) {
        softInputMode = _mode;
    }

    /**
     * Makes the field visible and focusable before asking for the keyboard, optionally takes
     * focus, then puts the cursor after any existing text; a null field is ignored.
     */
    public static void showKeyboard(EditText editText, int mode, boolean focus) {
        if (editText != null) {
            editText.setVisibility(View.VISIBLE);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            if (focus) {
                editText.requestFocus();
            }
            ((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, mode);
            if (editText.getText().toString().length() > 0) {
                editText.setSelection(editText.getText().length());
            }
        }
    }

    public static void showKeyboardWithMode(EditText editText, int _mode) {
        if (editText != null) {
            showKeyboard(editText, _mode, true);
        }
    }

    public static void showKeyboardDefault(EditText textView) {
        showKeyboardWithMode(textView, 0);
    }

    /**
     * Both hide helpers do nothing when either argument is null; the given view's window token
     * picks the window whose keyboard is closed.
     */
    public static void hideKeyboardForText(Context context, EditText textView) {
        if (textView != null && context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one; the show runs 300 ms later with mode 0 and focus requested.
     */
    public static void showKeyboardDelayed(final EditText editText) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboardDefault(editText);
            }
        }, 300);
    }

    public static void hideKeyboardForView(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

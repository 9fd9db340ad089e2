/*
 * Extends EditText so a listener hears the back key before the input method handles it, and hears
 * each time composing text is finished. It also makes the keyboard offer its action key. Both
 * hooks reach the listener through a weak reference.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;

public class KeyDownEditText extends EditText {

    public interface KeyDownListener {
        void onBackKeyPressed();

        void onFinishComposing();
    }

    /**
     * The view does not keep the listener alive; once it is collected, the back key and composing
     * events fall through to default handling.
     */
    WeakReference<KeyDownListener> keyDownListener;

    Context mContext;

    public KeyDownEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setKeyDownLsn(KeyDownListener lsn) {
        keyDownListener = new WeakReference<>(lsn);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Only a back key-down while the input method manager is active, with a live listener, is
        // consumed here (returns true); every other event goes to the default pre-IME dispatch.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && mContext != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (keyDownListener != null && keyDownListener.get() != null) {
                    keyDownListener.get().onBackKeyPressed();
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Clearing IME_FLAG_NO_ENTER_ACTION lets the keyboard show the editor action, and the
        // wrapper passes every call through to the default connection except finishComposingText.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return new KeyDownInputConnection(conn, false);
    }

    private class KeyDownInputConnection extends InputConnectionWrapper {

        public KeyDownInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean finishComposingText() {
            if (keyDownListener != null && keyDownListener.get() != null) {
                keyDownListener.get().onFinishComposing();
            }
            return super.finishComposingText();
        }
    }
}

/*
 * An EditText whose input connection turns a one-character backward delete from the input method
 * into DEL key events.
 */
package com.lemon.faceu.uimodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class IdentifyCodeEditText extends EditText {

	public IdentifyCodeEditText(Context context) {
		super(context);
	}

	public IdentifyCodeEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IdentifyCodeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Every connection the keyboard gets is wrapped, so key listeners such as the one in
		// IdentifyCodeView see backspace even when the keyboard deletes through text commands.
		return new DeleteKeyConnection(super.onCreateInputConnection(outAttrs), true);
	}

	class DeleteKeyConnection extends InputConnectionWrapper {

		public DeleteKeyConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			boolean success = true;
			// Success needs both sends, and the short-circuit skips the UP if the DOWN fails;
			// other lengths pass through unchanged.
			if (beforeLength == 1 && afterLength == 0) {
				success = super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			} else {
				success = super.deleteSurroundingText(beforeLength, afterLength);
			}
			return success;
		}
	}
}

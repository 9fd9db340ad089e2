/*
 * Shows four input boxes side by side for a code and moves focus between them as the user types or
 * deletes. Each box carries its index as a tag. A per-box TextWatcher advances focus and reports
 * the joined code, and a key listener steps back on DEL in an empty box. Focus listeners track the
 * active box and forward the container's focus to it. The count 4 is fixed in the constructor and
 * in every loop.
 */
package com.lemon.faceu.uimodule.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.uimodule.R2;

import java.util.ArrayList;
import java.util.List;

public class IdentifyCodeView extends LinearLayout {

	public interface CodeCallback {
		void onCodeChanged(String code);
	}

	List<IdentifyCodeEditText> codeEdits;
	/**
	 * Index of the focused box, updated by activeFocusListener and the watcher; focus given to the
	 * container is handed to this box.
	 */
	int activeIndex = 0;

	CodeCallback codeCallback;

	int warningTextColor;
	int normalTextColor;

	public IdentifyCodeView(Context context) {
		this(context, null);
	}

	public IdentifyCodeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IdentifyCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		LayoutInflater layoutInflater = LayoutInflater.from(context);

		codeEdits = new ArrayList<>();
		for (int i = 0; 4 > i; ++i) {
			RelativeLayout editWrapper = (RelativeLayout) layoutInflater.inflate(R2.LayoutResources.edittext_identifying_code, this, false);
			IdentifyCodeEditText codeEdit = (IdentifyCodeEditText) editWrapper.findViewById(R2.IdResources.icet_edit_text);

			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0F);
			layoutParams.leftMargin = layoutParams.rightMargin = CommonUtils.dpToPx(12.0F);
			addView(editWrapper, i, layoutParams);

			// The tag is the box index, read back by the key and focus listeners.
			codeEdit.setTag(i);
			codeEdit.addTextChangedListener(new CodeTextWatcher(i));
			codeEdit.setOnFocusChangeListener(activeFocusListener);
			codeEdit.setOnKeyListener(keyListener);
			codeEdits.add(codeEdit);
		}
		setOnFocusChangeListener(focusChangeListener);
		this.normalTextColor = getResources().getColor(R2.ColorResources.app_text);
		this.warningTextColor = getResources().getColor(R2.ColorResources.app_warning);
	}

	OnKeyListener keyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				EditText thisEdit = (EditText) v;
				int index = (int) v.getTag();
				// Backspace in an empty box other than the first moves to the previous box and
				// clears it; returning false still lets the box handle the key.
				if (index > 0 && thisEdit.getText().toString().length() == 0) {
					codeEdits.get(index - 1).requestFocus();
					codeEdits.get(index - 1).setText("");
				}
			}
			return false;
		}
	};

	OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				codeEdits.get(activeIndex).requestFocus();
				// Focus that lands on the container itself goes to the active box, and the
				// keyboard is shown for that box.
				KeyboardUtils.showKeyboardWithMode(codeEdits.get(activeIndex), 1);
			}
		}
	};

	OnFocusChangeListener activeFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				activeIndex = (int) v.getTag();
			}
		}
	};

	public void setCodeCallback(CodeCallback codeCallback) {
		this.codeCallback = codeCallback;
	}

	public void showWarningColor() {
		for (int i = 0; i < 4; ++i) {
			codeEdits.get(i).setTextColor(warningTextColor);
		}
	}

	public void clear() {
		for (int i = 0; i < 4; ++i) {
			codeEdits.get(i).setText("");
		}
		// Each setText triggers its watcher, so the callback receives the code as the boxes empty.
		codeEdits.get(0).requestFocus();
	}

	public EditText getActivityEdit() {
		return codeEdits.get(activeIndex);
	}

	class CodeTextWatcher implements TextWatcher {
		int index;
		public CodeTextWatcher(int index) {
			this.index = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// One character in a box moves focus to the next box, unless this is the last one
			// (index 3).
			if (s.toString().length() == 1 && index + 1 != 4) {
				activeIndex = index + 1;
				codeEdits.get(activeIndex).requestFocus();
			}
			String codeStr = "";
			// The code is the run of filled boxes from the first one, stopping at the first empty
			// box: boxes 1, 2, empty, 4 give "12".
			for (int i = 0; i < 4; ++i) {
				String thisCode = codeEdits.get(i).getText().toString();
				if (thisCode.length() == 0) {
					break;
				}
				codeStr += thisCode;
			}
			if (codeCallback != null) {
				codeCallback.onCodeChanged(codeStr);
			}
			// Any edit clears the warning colour set by showWarningColor.
			for (int i = 0; i < 4; ++i) {
				codeEdits.get(i).setTextColor(normalTextColor);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}

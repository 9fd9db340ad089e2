/*
 * Detects the soft keyboard by watching global layouts and reports each one to a KeyboardListener.
 * enableKeyboardListener switches the window to adjust-resize and registers the layout listener.
 * disableKeyboardListener restores the mode that enable saved and unregisters the listener, so
 * enable must come first.
 */
package com.lemon.faceu.uimodule.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.util.CommonUtils;

public class KeyboardRelativeLayout extends RelativeLayout {

	// 键盘监听接口
    public interface KeyboardListener {
        void onKeyboardChanged(boolean showing, int keyboardHeight);
    }

	private boolean keyboardShown = false;
	private int keyboardHeight = 0;
	private KeyboardListener keyboardListener;
	private int originalSoftInputMode = -1;
	private final GlobalLayoutListener globalLayoutListener = new GlobalLayoutListener();

	public KeyboardRelativeLayout(Context context) {
		this(context, null);
	}

	public KeyboardRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KeyboardRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 开始键盘监听。
	 */
	public void enableKeyboardListener(Activity activity) {
		originalSoftInputMode = activity.getWindow().getAttributes().softInputMode;
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}

	public void disableKeyboardListener(Activity activity) {
		activity.getWindow().setSoftInputMode(originalSoftInputMode);
		getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
	}

	public void setKeyboardListener(KeyboardListener listener) {
		keyboardListener = listener;
	}
    public KeyboardListener getKeyboardListener() {
        return keyboardListener;
    }
	public int getKeyboardHeight() {
		return keyboardHeight;
	}

	private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			Rect r = new Rect();
			getWindowVisibleDisplayFrame(r);

			int screenHeight = CommonUtils.getScreenHeight();
			// The gap between the screen height and the visible frame's bottom is taken as the
			// keyboard height; a gap over a quarter of the screen counts as shown. Example: screen
			// 1920 and bottom 1100 give 820, which is over 480, so shown.
			int heightDifference = screenHeight - r.bottom;

			if (Math.abs(heightDifference) > screenHeight / 4) {
				keyboardShown = true;
				keyboardHeight = heightDifference;
			} else {
				// keyboardHeight keeps the last shown value, but the listener gets the raw gap on
				// every layout, even when nothing changed.
				keyboardShown = false;
			}

			if (keyboardListener != null) {
				keyboardListener.onKeyboardChanged(keyboardShown, heightDifference);
			}
		}
	}
}

/*
 * Adds an optional time button to the decorate toolbar and lets the user change a stored time
 * value through a child PickTimeFragment. onCreate reads the show flag from the arguments and
 * loads burningTime from config storage. bindContent then builds the button and adds it to
 * toolButtons, so the inherited button helpers and ButtonAnimator treat it like the other tools.
 * Tapping the button opens the picker, and the picker calls onTimeSelected, which saves the value,
 * relabels the button and closes the picker. A non-null pickTimeFragment marks the picker as open,
 * so show and hide each act at most once per open/close cycle.
 */
package com.lemon.faceu.decorate;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceuoversea.R;

public class DecorateTimeFragment extends DecoratePresenter implements PickTimeFragment.OnTimeSelectedListener {

	EffectsButton timeButton;
	PickTimeFragment pickTimeFragment;
	int burningTime;
	boolean showTimeButton = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (getArguments() != null) {
			showTimeButton = getArguments().getBoolean("show_time_btn", true);
		}
		// Falls back to 10 when config key 19 holds nothing; onTimeSelected writes the same key,
		// so a chosen time is restored the next time the fragment is created.
		burningTime = AppContext.getInstance().getConfigStorage().getInt(19, 10);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void bindContent(View root) {
		if (showTimeButton) {
			addTimeButton();
			// Registering the button here puts it in the set that ButtonAnimator collapses and
			// expands in showPickTimeFragment and hidePickTimeFragment.
			toolButtons.add(timeButton);
		}
	}

	@Override
	void setToolsVisible(boolean visible) {
		// timeButton exists only after bindContent ran with showTimeButton true, so calls made
		// before that, or with the button turned off, do nothing.
		if (showTimeButton && timeButton != null) {
			timeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	void setThemeDark(boolean dark) {
		if (showTimeButton && timeButton != null) {
			// The dark theme keeps the normal background with white text; the light theme uses the
			// black variant with 0x99000000, which is black at alpha 0x99 (153 of 255, about 60%).
			timeButton.setBackgroundResource(dark ? R.drawable.camera_btn_readcount_normal : R.drawable.camera_btn_readcount_normal_black);
			timeButton.setTextColor(dark ? 0XFFFFFFFF : 0X99000000);
		}
	}

	EffectsButton.EffectsButtonListener timeButtonListener = new EffectsButton.EffectsButtonListener() {
		@Override
		public void onEffectFinished() {

			com.h.b.b_2.ag(AppContext.getInstance().getContext(), "decorate_time");
			showPickTimeFragment();
		}
	};

	void addTimeButton() {
		timeButton = new EffectsButton(getContext());
		// Builds a 55dp square anchored to the parent's right edge and kept 165dp in from it.
		RelativeLayout.LayoutParams timeButtonLp = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(55), CommonUtils.dpToPx(55));
		timeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		timeButtonLp.rightMargin = CommonUtils.dpToPx(165);
		timeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
		timeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		timeButton.setGravity(Gravity.CENTER);
		timeButton.setBackgroundResource(R.drawable.camera_btn_readcount_normal);
		// The label is the current value as plain digits, for example "10" with the default.
		timeButton.setText(String.valueOf(burningTime));
		timeButton.setOnClickEffectButtonListener(timeButtonListener);
		timeButton.setShadowLayer(CommonUtils.dpToPx(2), 0, 0, ContextCompat.getColor(getContext(), R.color.black_thirty_percent));
		timeButton.setPadding(0, CommonUtils.dpToPx(2), 0, 0);
		toolsLayout.addView(timeButton, timeButtonLp);
	}

	public void showPickTimeFragment() {
		// Committing a transaction after the state is saved throws IllegalStateException, so the
		// request is dropped instead.
		if (isStateSaved()) {
			return;
		}
		// A non-null picker means it is already on screen, so repeated taps do not stack replace
		// transactions.
		if (pickTimeFragment == null) {
			ButtonAnimator.collapseToSelected(toolButtons, ButtonAnimator.POSITION_3);
			notifyToolbarShown(false);
			if (callback != null) {
				callback.onToolsToggle(true);
			}
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			Bundle args = new Bundle();
			// The picker receives the current value under "burning_time" as its starting value.
			args.putInt("burning_time", burningTime);
			pickTimeFragment = new PickTimeFragment();
			pickTimeFragment.setArguments(args);
			fragmentTransaction.replace(R.id.fl_frag_decorate_picktime, pickTimeFragment,
					"mPickTimeFragment");

			fragmentTransaction.commit();
		}
	}

	public void hidePickTimeFragment() {
		if (isStateSaved()) {
            return;
        }
		if (pickTimeFragment == null) {
			Logger.i("Movie.FragmentDecorate", "PickTimeFragment is null");
			return;
		}

		ButtonAnimator.expandAll(toolButtons, ButtonAnimator.POSITION_3);
		notifyToolbarShown(true);
		if (callback != null) {
			callback.onToolsToggle(false);
		}
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(pickTimeFragment);
		// The field is cleared before commit so that the next showPickTimeFragment builds a fresh
		// picker rather than returning early.
		pickTimeFragment = null;
		fragmentTransaction.commit();
	}

	@Override
	public void onTimeSelected(int burningTime) {
		this.burningTime = burningTime;
		// The value is persisted under the same key onCreate reads, so it survives recreation.
		AppContext.getInstance().getConfigStorage().setInt(19, this.burningTime);
		timeButton.setText(String.valueOf(burningTime));
		hidePickTimeFragment();
	}

	public int getBurningTime() {
		return burningTime;
	}

	@Override
	public void setButtonAlpha(float alpha) {
		super.setButtonAlpha(alpha);
		// A button whose alpha is exactly 0 is left alone, so a fully hidden button stays hidden
		// while the other buttons fade.
		if (timeButton != null && timeButton.getAlpha() != 0f) {
			timeButton.setAlpha(alpha);
		}
	}

	@Override
	public void setButtonsClickable(boolean clickable) {
		super.setButtonsClickable(clickable);
		if (timeButton != null) {
			timeButton.setClickable(clickable);
		}
	}
}

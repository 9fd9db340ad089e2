/*
 * Extends DecoratePresenter with an original-sound toggle button on the tool bar and sends
 * hardware volume keys to a SoundControlView. The parent fragment, cast to DecorateToolListener in
 * onAttach, is told when the toggle changes. bindContent must run before setToolsVisible,
 * setThemeDark or onKeyBack, because those use soundButton and soundControlView without null
 * checks. Alpha and clickability changes go to the base class first and are then mirrored on the
 * sound button.
 */
package com.lemon.faceu.decorate;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceuoversea.R;

public class DecorateToolFragment extends DecoratePresenter {
    EffectsButton soundButton;

    SoundControlView soundControlView;
    DecorateToolListener soundListener;
    int soundStatus = 0;

    /**
     * Reports the "bgm" track only while the fragment's state is not yet saved.
     */
    EffectsButton.EffectsButtonListener bgmClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            if (!isStateSaved()) {
                reportTrack("bgm");
            }
        }
    };

    /**
     * Closes any open panels first and flips the button's selected state. It then passes the new
     * state to the listener and reports the "original_sound" track.
     */
    EffectsButton.EffectsButtonListener originalSoundClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            dismissPanels();
            if (soundButton.isSelected()) {
                soundButton.setSelected(false);
                dispatchSoundToggled(false);
            } else {
                soundButton.setSelected(true);
                dispatchSoundToggled(true);
            }
            reportTrack("original_sound");
            dispatchSoundToggled(soundButton.isSelected());
        }
    };

    public interface DecorateToolListener {
        void onSoundToggled(boolean isSelected);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the parent fragment does not implement DecorateToolListener, the cast fails and is
        // only logged. soundListener then stays null, so dispatchSoundToggled does nothing.
        try {
            soundListener = (DecorateToolListener) getParentFragment();
        } catch (Exception e) {
            Logger.e("onAttach error", e.toString());
        }
    }

    void dispatchSoundToggled(boolean isSelected) {
        if (soundListener != null) {
            soundListener.onSoundToggled(isSelected);
        }
    }

    @Override
    public void bindContent(View rootView) {
        // The button is created here before being added to toolButtons, and the sound controller
        // view is forced visible.
        initSoundButton();
        toolButtons.add(soundButton);

        soundControlView = (SoundControlView) rootView.findViewById(R.id.view_frag_decorate_sound_controler);
        soundControlView.setVisibility(View.VISIBLE);
    }

    @Override
    void setToolsVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        soundButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    void setThemeDark(boolean isDark) {
        // The dark theme uses bg_sound, which is also the background initSoundButton sets; the
        // light theme uses bg_sound_black.
        if (isDark) {
            soundButton.setBackgroundResource(R.drawable.bg_sound);
        } else {
            soundButton.setBackgroundResource(R.drawable.bg_sound_black);
        }
    }

    void initSoundButton() {
        soundButton = new EffectsButton(getContext());
        // A 55dp square aligned to the right of toolsLayout with a 165dp right margin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(55), CommonUtils.dpToPx(55));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.rightMargin = CommonUtils.dpToPx(165);
        toolsLayout.addView(soundButton, layoutParams);
        soundButton.setOnClickEffectButtonListener(originalSoundClickListener);
        soundButton.setBackgroundResource(R.drawable.bg_sound);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onKeyBack(int keyCode) {
        // Volume up and down change the sound control volume and are consumed here; any other key
        // is decided by the base class.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            soundControlView.increaseVolume();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            soundControlView.decreaseVolume();
        } else {
            handled = super.onKeyBack(keyCode);
        }
        return handled;
    }

    @Override
    public void onResetPending() {
        super.onResetPending();
    }

    @Override
    public void onRestorePending() {
        super.onRestorePending();
    }

    @Override
    public void setButtonAlpha(float alpha) {
        super.setButtonAlpha(alpha);
        // A button at alpha 0 stays hidden; only a button that is already showing takes the new
        // alpha.
        if (soundButton != null && soundButton.getAlpha() != 0f) {
            soundButton.setAlpha(alpha);
        }
    }

    @Override
    public void setButtonsClickable(boolean clickable) {
        super.setButtonsClickable(clickable);
        if (soundButton != null) {
            soundButton.setClickable(clickable);
        }
    }
}

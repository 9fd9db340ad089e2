/*
 * Shows a face icon that toggles a level adjust bar, and forwards level changes on the bar to a
 * FaceModelLevelListener. Showing the bar, or finishing a drag on it, records lastTouchTime and
 * restarts delayTimer. Each tick checks whether more than 2000 ms have passed; if so, it fades the
 * bar to half alpha, hides its text and stops the timer. barVisibleAllowed remembers that the user
 * hid the bar with the icon, and onCreateView() must run before the other public methods, since
 * only hideIconAndBar() checks its views for null.
 */
package com.lemon.faceu.camera;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lemon.faceu.common.events.HideSettingContentEvent;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.uimodule.view.FaceModeLevelAdjustBar;
import com.lemon.faceuoversea.R;

/**
 * Face model bar fragment.
 *
 */
public class FaceModelBarFragment extends Fragment {
    private FaceModeLevelAdjustBar levelAdjustBar;
    private EffectsButton faceIconButton;
    /**
     * Called on every level change without a null check, so setFaceModelListener() must come
     * before the user drags the bar.
     */
    private FaceModelLevelListener levelListener;
    /**
     * Uptime in ms of the last show or drag end; the timer measures idle time from it.
     */
    private long lastTouchTime = 0;
    /**
     * Cleared when the icon hides the bar and set again when the icon shows it, so a
     * showLevelBar() call from elsewhere does nothing while the user has the bar hidden.
     */
    private boolean barVisibleAllowed = true;
    private CountdownTimer delayTimer;
    private Handler handler;

    Runnable hideBarRunnable = new Runnable() {
        @Override
        public void run() {
            FaceModelBarFragment.this.levelAdjustBar.setAlpha(1.0F);
            FaceModelBarFragment.this.levelAdjustBar.setTag(R.id.is_in_anim, Boolean.valueOf(false));
            FaceModelBarFragment.this.levelAdjustBar.setTag(R.id.is_opacity, Boolean.valueOf(true));

            lastTouchTime = SystemClock.uptimeMillis();
            delayTimer.stop();
            delayTimer.start(0, 200);
        }
    };

    CountdownTimer.TimerListener timerCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // Strictly more than 2000 ms: with lastTouchTime 10000, a tick at 12000 keeps the bar
            // bright and a tick at 12200 dims it.
            if (SystemClock.uptimeMillis() - lastTouchTime > 2000) {
                ObjectAnimator.ofFloat(levelAdjustBar, "alpha", 1.0F, 0.5F).setDuration(200).start();
                levelAdjustBar.setTag(R.id.is_opacity, Boolean.valueOf(false));
                levelAdjustBar.setTextVisible(View.GONE);
                // Stopping here gives one dim per idle period; a later show or drag end starts the
                // timer again.
                delayTimer.stop();
            }
        }
    };

    FaceModeLevelAdjustBar.OnFaceLevelListener levelBarListener
            = new FaceModeLevelAdjustBar.OnFaceLevelListener() {
        @Override
        public void onLevelChanged(int level) {
            levelListener.onFaceModelLevelChanged(level);
        }

        @Override
        public void onLevelChangeEnd() {
            // A finished drag undoes any dimming at once and restarts the idle countdown.
            levelAdjustBar.setAlpha(1.0F);
            levelAdjustBar.setTextVisible(View.VISIBLE);

            lastTouchTime = SystemClock.uptimeMillis();
            delayTimer.stop();
            delayTimer.start(0, 200);
        }
    };

    EffectsButton.EffectsButtonListener effectsButtonListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            // The toggle goes by current visibility, so a bar still fading out counts as visible
            // until onAnimationEnd sets it to GONE.
            if (levelAdjustBar.getVisibility() == View.VISIBLE) {
                barVisibleAllowed = false;
                hideLevelBar();
                StatisticsManager.peekInstance().reportTo("facelevelify_hide_icon");
            } else {
                barVisibleAllowed = true;
                showLevelBar();
                StatisticsManager.peekInstance().reportTo("facelevelify_show_icon");
            }

            EventPool.getInstance().publish(new HideSettingContentEvent());
        }
    };

    public FaceModelBarFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Sets face model listener.
     *
     * @param faceLevelListener the face level listener
     */
    public void setFaceModelListener(FaceModelLevelListener faceLevelListener) {
        levelListener = faceLevelListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // With attachToRoot true the layout goes straight into container, and the returned view is
        // container itself, so the lookups below search the whole container.
        View layout = inflater.inflate(R.layout.frag_face_model_bar, container, true);
        // Bound to the looper of the thread running onCreateView; hideLevelBar() uses it to drop
        // pending hideBarRunnable posts.
        handler = new Handler();
        faceIconButton = (EffectsButton) layout.findViewById(R.id.iv_face_model_icon);
        faceIconButton.setOnClickEffectButtonListener(effectsButtonListener);

        levelAdjustBar = (FaceModeLevelAdjustBar) layout.findViewById(R.id.lv_face_model_adjustor);
        levelAdjustBar.setOnLevelChangeListener(levelBarListener);
        levelAdjustBar.setTag(R.id.is_opacity, Boolean.valueOf(true));
        levelAdjustBar.setTag(R.id.is_in_anim, Boolean.valueOf(false));

        // Built with the main looper and timerCallback; the idle checks run from its ticks.
        delayTimer = new CountdownTimer(Looper.getMainLooper(), timerCallback);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void showIcon() {
        faceIconButton.setVisibility(View.VISIBLE);
    }

    public void hideIconAndBar() {
        if (faceIconButton == null || levelAdjustBar == null) return;
        faceIconButton.setVisibility(View.GONE);
        levelAdjustBar.setVisibility(View.GONE);
    }

    public void setFaceModelLevel(int levelValue) {
        levelAdjustBar.setFaceModelLevel(levelValue);
    }

    /**
     * Show level bar.
     */
    public void showLevelBar() {
        Context context = getContext();
        // A detached fragment has no context, and then the call is ignored.
        if (context == null) return;

        // Skips a bar that is already visible, and a bar the user hid with the icon.
        if (levelAdjustBar.getVisibility() != View.VISIBLE && barVisibleAllowed) {
            levelAdjustBar.setAlpha(1.0F);
            levelAdjustBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
            levelAdjustBar.setVisibility(View.VISIBLE);

            levelAdjustBar.setTextVisible(View.VISIBLE);
            lastTouchTime = SystemClock.uptimeMillis();
            delayTimer.stop();
            // A fresh show counts as a touch, so the bar stays bright for at least 2000 ms.
            delayTimer.start(200, 200);
        }
    }

    /**
     * Hide level bar.
     */
    public void hideLevelBar() {
        Context context = getContext();
        if (context == null) return;

        if (levelAdjustBar.getVisibility() == View.VISIBLE) {
            Animation hideAnim = AnimationUtils.loadAnimation(context, R.anim.abc_fade_out);
            // Fill-after keeps the faded-out look between the end of the animation and the switch
            // to GONE.
            hideAnim.setFillAfter(true);
            hideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    //nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    levelAdjustBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            levelAdjustBar.startAnimation(hideAnim);

            // Stopping the timer keeps a tick from dimming a bar that is already going away.
            delayTimer.stop();
            handler.removeCallbacks(hideBarRunnable);
        }
    }


    /**
     * The interface Face model level listener.
     */
    public interface FaceModelLevelListener {
        /**
         * On face model level changed.
         *
         * @param faceLevel the face level
         */
        void onFaceModelLevelChanged(int faceLevel);
    }
}

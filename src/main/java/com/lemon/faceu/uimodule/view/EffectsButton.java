/*
 * Makes a button grow 20% around its center while pressed and shrink back on release, on cancel,
 * or when the finger slides outside its bounds. ACTION_DOWN records the button's center on screen,
 * and later MOVE events compare raw screen coordinates against it to detect leaving. Only a
 * release with the finger still inside plays the animation that carries the listener, so
 * onEffectFinished marks a completed in-bounds press. Visibility changes are reported to an
 * optional listener before they take effect.
 */
package com.lemon.faceu.uimodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

public class EffectsButton extends Button {

    static String TAG = "EffectsButton";
    int centerScreenX;
    int centerScreenY;

    ScaleAnimation pressAnimation = null;
    ScaleAnimation releaseAnimation = null;
    ScaleAnimation cancelAnimation = null;
    EffectsButtonListener effectListener = null;
    OnVisibilityChangedListener visibilityListener = null;

    /**
     * Set when a MOVE first leaves the bounds and kept until UP or CANCEL, so sliding back inside
     * does not replay the press animation.
     */
    boolean moved;
    boolean clickEnabled = true;

    /**
     * Only toggles the scale effect and whether touches are consumed; super is not called, so the
     * platform clickable state is left unchanged.
     */
    @Override
    public void setClickable(boolean clickable) {
        this.clickEnabled = clickable;
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs only for releaseAnimation; clearing the animation drops the filled end state
            // before the listener is told.
            clearAnimation();
            if (effectListener != null) {
                effectListener.onEffectFinished();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public interface EffectsButtonListener {
        void onEffectFinished();
    }

    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(int visibility);
    }

    public EffectsButton(Context context) {
        this(context, null);
    }

    public EffectsButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EffectsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pressAnimation = createPressAnimation();
        releaseAnimation = createReleaseAnimation();
        // A separate instance without the listener, so cancels and slide-outs shrink the button
        // without calling onEffectFinished.
        cancelAnimation = createReleaseAnimation();
        releaseAnimation.setAnimationListener(animationListener);
        screenLocation = new int[2];
        setGravity(Gravity.CENTER);
    }

    public void setOnClickEffectButtonListener(EffectsButtonListener listener) {
        effectListener = listener;
    }

    int[] screenLocation;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first, so normal press and click handling happens whether or not the effect
        // is enabled; when disabled the event is then reported as unconsumed.
        super.onTouchEvent(event);
        if (clickEnabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                clearAnimation();
                startAnimation(pressAnimation);
                moved = false;

                // The center is stored in screen coordinates because the MOVE check uses getRawX
                // and getRawY.
                getLocationOnScreen(screenLocation);
                centerScreenX = screenLocation[0] + getWidth() / 2;
                centerScreenY = screenLocation[1] + getHeight() / 2;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                clearAnimation();
                // After a slide-out the cancel animation has already shrunk the button, so UP
                // plays nothing and no finish callback follows.
                if (!moved) {
                    startAnimation(releaseAnimation);
                }
                moved = false;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                clearAnimation();
                startAnimation(cancelAnimation);
                moved = false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE
                && !moved
                && !isTouchInside(event.getRawX(), event.getRawY())) {
                moved = true;
                clearAnimation();
                startAnimation(cancelAnimation);
            }

            return true;
        }
        return false;
    }

    boolean isTouchInside(float x, float y) {
        float distanceX = Math.abs(x - centerScreenX);
        float distanceY = Math.abs(y - centerScreenY);
        // Example: a 200 px wide button centered at screen x 500 counts raw x 601 as outside,
        // since 101 > 100.
        if (distanceX > getWidth() / 2 || distanceY > getHeight() / 2) {
            return false;
        } else {
            return true;
        }
    }

    ScaleAnimation createPressAnimation() {
        ScaleAnimation scalePressAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
            Animation.RELATIVE_TO_SELF,
            0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        scalePressAnimation.setDuration(50);
        scalePressAnimation.setFillEnabled(true);
        scalePressAnimation.setFillBefore(false);
        // Fill-after keeps the 1.2 scale on screen for as long as the finger stays down.
        scalePressAnimation.setFillAfter(true);
        return scalePressAnimation;
    }

    ScaleAnimation createReleaseAnimation() {
        ScaleAnimation scalePressAnimation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f,
            Animation.RELATIVE_TO_SELF,
            0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        scalePressAnimation.setDuration(50);
        scalePressAnimation.setFillEnabled(true);
        scalePressAnimation.setFillEnabled(false);
        scalePressAnimation.setFillAfter(true);
        return scalePressAnimation;
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility);
        }
        super.setVisibility(visibility);
    }

    public void setOnVisibilityChanged(OnVisibilityChangedListener listener) {
        visibilityListener = listener;
    }
}

/*
 * Button that grows while pressed and shrinks back on release, and fires its click only after the
 * 50 ms shrink animation ends. onTouchEvent maps touch actions to scaleUp, scaleDown and
 * performClickAnimated. setOnClickListener keeps the listener in a field rather than passing it to
 * the View, so the click path runs only through that animation.
 */
package com.lemon.faceu.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class AnimButton extends Button {
    /**
     * When false, touches are still consumed, but no animation or click runs.
     */
    boolean animEnabled = true;
    View.OnClickListener clickListener;
    /**
     * Target scale while pressed; 1.2 makes the button 20% larger.
     */
    float scaleSize = 1.2f;

    public AnimButton(Context context) {
        super(context);
    }

    public AnimButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AnimButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public void setAnim(boolean enabled) {
        animEnabled = enabled;
    }

    public void setScaleSize(float size) {
        scaleSize = size;
    }

    /**
     * Always returns true, so the view keeps receiving the rest of the gesture after ACTION_DOWN,
     * even with animation off.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (animEnabled) {
            switch (event.getAction()) {
                default:
                    break;
                case MotionEvent.ACTION_DOWN:
                    scaleUp();
                    break;
                case MotionEvent.ACTION_UP:
                    // A release inside the bounds counts as a click; a release after dragging
                    // outside only shrinks the button back.
                    if (isPointInside(event.getX(), event.getY()))
                        performClickAnimated();
                    else
                        scaleDown();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    scaleDown();
            }
        }
        return true;
    }

    /**
     * Overrides the View method so the base class never holds the listener; it is reached only
     * from performClickAnimated.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    boolean isPointInside(float x, float y) {
        // Event coordinates are relative to the view, so the bounds are 0..width by 0..height,
        // edges included.
        return (x >= 0.0F) && (x <= getWidth()) && (y >= 0.0F) && (y <= getHeight());
    }

    void scaleUp() {
        // setListener(null) replaces any click listener left by performClickAnimated, so a new
        // press cannot trigger a stale click when its own animation ends.
        animate().scaleX(scaleSize).scaleY(scaleSize).setDuration(50L).setListener(null).start();
    }

    void scaleDown() {
        animate().scaleX(1.0F).scaleY(1.0F).setDuration(50L).setListener(null).start();
    }

    void performClickAnimated() {
        animate().scaleX(1.0F).scaleY(1.0F).setDuration(50L).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The click runs only when the shrink animation ends, so a null listener just
                // means the animation plays with no click.
                if (clickListener != null)
                    clickListener.onClick(AnimButton.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }
}

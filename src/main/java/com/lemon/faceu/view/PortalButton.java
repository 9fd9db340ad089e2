/*
 * Draws a fixed-size round button as two concentric filled circles that pulse outward and back
 * while enabled. A CountdownTimer on the calling thread's Looper ticks animationListener, which
 * steps animationOffset between 0 and its maximum and invalidates the view. setEnabled switches
 * between the enabled and disabled colors and starts or stops the pulse. Touch events swap in the
 * pressed colors and pause the pulse until release. The button ignores touches until
 * setEnabled(true) has been called, because its own enabled flag starts false.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceuoversea.R;

public class PortalButton extends Button {
    /**
     * Side length in pixels of the square the button always measures to; the circles are centered
     * in it.
     */
    public static final int size = CommonUtils.dpToPx(95);

    Context mContext;

    Paint primaryPaint;
    Paint secondaryPaint;

    int primaryRadius;
    int secondaryRadius;

    int colorPrimary;
    int colorPrimaryPressed;
    int colorSecondary;
    int colorSecondaryPressed;

    int disabledColorPrimary;
    int disabledColorSecondary;

    int centerX;
    int centerY;

    CountdownTimer animationTimer;
    int animationOffset;
    int maxAnimationOffset;
    int animationStep;
    /**
     * Direction of the pulse; onTick flips it at each end of the range.
     */
    boolean animationGrowing = true;

    /**
     * Kept separately from View's enabled state. It starts false, and onTouchEvent, start and
     * onDraw all read this flag.
     */
    boolean enabled;

    public PortalButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        primaryRadius = CommonUtils.dpToPx(37.5f);
        secondaryRadius = CommonUtils.dpToPx(43f);
        maxAnimationOffset = CommonUtils.dpToPx(4f);
        animationStep = CommonUtils.dpToPx(0.5f);

        init(context);
    }

    public PortalButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        primaryRadius = CommonUtils.dpToPx(37.5f);
        secondaryRadius = CommonUtils.dpToPx(43f);
        maxAnimationOffset = CommonUtils.dpToPx(4f);
        animationStep = CommonUtils.dpToPx(0.5f);

        init(context);
    }

    public PortalButton(Context context) {
        super(context);

        primaryRadius = CommonUtils.dpToPx(37.5f);
        secondaryRadius = CommonUtils.dpToPx(43f);
        maxAnimationOffset = CommonUtils.dpToPx(4f);
        animationStep = CommonUtils.dpToPx(0.5f);

        init(context);
    }

    public void init(Context context) {
        mContext = context;

        colorPrimary = android.support.v4.content.ContextCompat.getColor(mContext, R.color.app_color);
        colorPrimaryPressed = android.support.v4.content.ContextCompat.getColor(mContext, R.color.app_color_hint);
        colorSecondary = android.support.v4.content.ContextCompat.getColor(mContext, R.color.app_color_forty_percent);
        colorSecondaryPressed = android.support.v4.content.ContextCompat.getColor(mContext, R.color.app_color_twenty_percent);

        disabledColorPrimary = android.support.v4.content.ContextCompat.getColor(mContext, R.color.white_thirty_percent);
        disabledColorSecondary = android.support.v4.content.ContextCompat.getColor(mContext, R.color.white_twenty_percent);

        // The center is fixed from size rather than from the measured size; onMeasure always
        // forces the measured size to that same value.
        centerX = size / 2;
        centerY = size / 2;

        primaryPaint = new Paint();
        primaryPaint.setColor(colorPrimary);
        primaryPaint.setStyle(Paint.Style.FILL);

        secondaryPaint = new Paint();
        secondaryPaint.setColor(colorSecondary);
        secondaryPaint.setStyle(Paint.Style.FILL);
    }

    void setUpPaintColorEnabled(boolean enabled) {
        primaryPaint.setColor(enabled ? colorPrimary : disabledColorPrimary);
        secondaryPaint.setColor(enabled ? colorSecondary : disabledColorSecondary);
        invalidate();
    }

    /**
     * Both the pressed and released colors come from the enabled palette. onTouchEvent, the only
     * caller, returns early when the button is disabled.
     */
    void setUpPaintColorOnTouch(boolean pressed) {
        primaryPaint.setColor(pressed ? colorPrimaryPressed : colorPrimary);
        secondaryPaint.setColor(pressed ? colorSecondaryPressed : colorSecondary);
        invalidate();
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Colors are updated on every call. The animation and View's enabled state change only
        // when the value differs from the stored flag.
        setUpPaintColorEnabled(isEnabled);
        if (enabled != isEnabled) {
            enabled = isEnabled;
            if (enabled) {
                start();
            } else {
                stopAnimation();
            }

            super.setEnabled(isEnabled);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled passes the touch on to views behind the button.
        if (!enabled) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press freezes the pulse at its current offset; release or cancel restores the
                // normal colors and restarts the pulse.
                setUpPaintColorOnTouch(true);
                stopAnimation();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setUpPaintColorOnTouch(false);
                start();
                break;
        }

        return super.onTouchEvent(event);
    }

    public void start() {
        // A disabled button never pulses. Any running timer is stopped first, so only the new
        // timer drives the pulse.
        if (!enabled) {
            return;
        }

        stopAnimation();
        // The timer posts to the calling thread's Looper, so start must be called on a thread that
        // has one.
        animationTimer = new CountdownTimer(Looper.myLooper(), animationListener);
        animationTimer.start(0, 140);
    }

    public void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.stop();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Disabled circles use the base radii with no pulse offset. In both cases the circles are
        // drawn before super.onDraw, so the button's own text appears on top.
        if (enabled) {
            canvas.drawCircle(centerX, centerY, secondaryRadius + animationOffset, secondaryPaint);
            canvas.drawCircle(centerX, centerY, primaryRadius + animationOffset, primaryPaint);
        } else {
            canvas.drawCircle(centerX, centerY, secondaryRadius, secondaryPaint);
            canvas.drawCircle(centerX, centerY, primaryRadius, primaryPaint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always takes size by size.
        setMeasuredDimension(size, size);
    }

    // Pulses both circles outward and back by stepping the offset on every timer tick
    CountdownTimer.TimerListener animationListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // Each tick moves one step and clamps the offset to the range. With a 1px step and an
            // 8px maximum, the offset climbs from 1 to 8 over eight ticks and flips direction at
            // 8. It then falls to 0 over eight more ticks and flips again.
            if (animationGrowing) {
                animationOffset += animationStep;
                animationOffset = (animationOffset >= maxAnimationOffset) ? maxAnimationOffset : animationOffset;
                animationGrowing = animationOffset < maxAnimationOffset;
            } else {
                animationOffset -= animationStep;
                animationOffset = (animationOffset <= 0) ? 0 : animationOffset;
                animationGrowing = animationOffset <= 0;
            }

            invalidate();
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer so it no longer invalidates the view after it has been detached.
        if (animationTimer != null) {
            animationTimer.stop();
        }
        super.onDetachedFromWindow();
    }
}

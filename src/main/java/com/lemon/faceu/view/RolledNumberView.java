/*
 * Draws one digit that rolls through every digit between a source and a target, one step each,
 * upwards through increasing digits or downwards through decreasing ones. roll normalises both
 * digits to 0–9, counts the steps in the chosen direction, clears any running animation and starts
 * a ValueAnimator that drives position from 0 to steps. onDraw splits position into a whole step
 * and a fraction, and slides the current digit out while the next slides in, clipped to the view.
 * When the animator ends, the end listener is told; getRolledTime gives the same duration plus
 * delay.
 */
package com.lemon.faceu.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * One digit of RolledLayout: rolls step by step from a source digit to a target digit, upwards
 * (0, 1, 2...) when the value grows and downwards otherwise. The leading digit (setUpFirst)
 * starts at once; the others start after a short delay.
 */
public class RolledNumberView extends View {

    public interface RolledViewAnimEndListener {
        void onAnimEnd();
    }

    /**
     * Milliseconds per digit; the animator's duration and getRolledTime both scale with it.
     */
    static final int STEP_DURATION = 80;
    static final int FOLLOW_DELAY = 120;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int srcDigit;
    int targetDigit;
    boolean rollUp = true;
    boolean upFirst;
    int steps;
    /** Steps rolled so far, with the fraction of the current one. */
    float position;
    ValueAnimator animator;
    RolledViewAnimEndListener endListener;

    public RolledNumberView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                context.getResources().getDisplayMetrics()));
    }

    public void setPaintAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidate();
    }

    public void setUpFirst(boolean first) {
        upFirst = first;
    }

    public void setRolledViewAnimEndLsn(RolledViewAnimEndListener listener) {
        endListener = listener;
    }

    /**
     * Sets the digits and the direction, then starts rolling.
     */
    public void roll(int src, int target, boolean up) {
        // Maps any int to 0–9, negatives too: -3 gives (-3 + 10) % 10 = 7.
        srcDigit = ((src % 10) + 10) % 10;
        targetDigit = ((target % 10) + 10) % 10;
        rollUp = up;
        // Example: from 8 to 2 upwards is (2 - 8 + 10) % 10 = 4 steps (9, 0, 1, 2), and downwards
        // it is 6; equal digits give 0 steps.
        steps = up ? (targetDigit - srcDigit + 10) % 10 : (srcDigit - targetDigit + 10) % 10;
        reset();
        startAnim();
    }

    /**
     * Total time of one roll in milliseconds, start delay included.
     */
    public int getRolledTime() {
        // Example: a following digit with 4 steps takes 120 + 4 × 80 = 440 ms.
        return (upFirst ? 0 : FOLLOW_DELAY) + steps * STEP_DURATION;
    }

    public void reset() {
        if (animator != null) {
            // Listeners go before cancel, because cancelling fires onAnimationEnd, which would
            // jump position to steps and report an end for the dropped roll.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        position = 0;
        invalidate();
    }

    public void startAnim() {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(position, steps);
        // Covers only the steps left from position: from 1.5 towards 4 it is 200 ms; the max keeps
        // it non-negative.
        animator.setDuration(Math.max(0, (long) ((steps - position) * STEP_DURATION)));
        animator.setStartDelay(upFirst ? 0 : FOLLOW_DELAY);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Snaps to the exact step count so the target digit is drawn whole, with no
                // leftover fraction.
                position = steps;
                invalidate();
                if (endListener != null) {
                    endListener.onAnimEnd();
                }
            }
        });
        animator.start();
    }

    int digitAt(int step) {
        int d = rollUp ? srcDigit + step : srcDigit - step;
        return ((d % 10) + 10) % 10;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        int w = (int) Math.ceil(paint.measureText("0")) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int step = (int) position;
        float fraction = position - step;
        float h = getHeight();
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = (h - fm.bottom - fm.top) / 2;
        float x = getWidth() / 2f;
        // The current digit leaves upwards (rolling up) or downwards, the next one comes in behind.
        float shift = (rollUp ? -fraction : fraction) * h;
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), h);
        canvas.drawText(String.valueOf(digitAt(step)), x, baseline + shift, paint);
        if (fraction > 0) {
            // With h 40 and position 2.25 rolling up, the current digit is drawn 10 px up and the
            // next one 30 px below the baseline.
            canvas.drawText(String.valueOf(digitAt(step + 1)), x, baseline + shift + (rollUp ? h : -h), paint);
        }
        canvas.restore();
    }
}

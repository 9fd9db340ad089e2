package com.lemon.faceu.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceuoversea.R;

/**
 * The sex chooser's background: the pink (start) and green (end) halves meet at a divider, which
 * slides to one edge so that the other colour fills the screen.
 */
public class ColorBg extends View {
    final Paint startPaint = new Paint();
    final Paint endPaint = new Paint();
    float divider = 0.5f;  // share of the width left of the divider
    ValueAnimator animator;

    public ColorBg(Context context) {
        this(context, null);
    }

    public ColorBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        startPaint.setColor(ContextCompat.getColor(context, R.color.app_pink));
        endPaint.setColor(ContextCompat.getColor(context, R.color.app_green));
    }

    /** Slides the divider to the start edge: the end colour fills the view. */
    public void animateDividerToStart() {
        animateDividerTo(0f);
    }

    /** Slides the divider to the end edge: the start colour fills the view. */
    public void animateDividerToEnd() {
        animateDividerTo(1f);
    }

    void animateDividerTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(divider, target);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                divider = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() * divider;
        canvas.drawRect(0, 0, x, getHeight(), startPaint);
        canvas.drawRect(x, 0, getWidth(), getHeight(), endPaint);
    }
}

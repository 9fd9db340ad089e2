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
 * Background in two colours side by side: pink before a vertical divider and green after it. The
 * divider starts in the middle and slides to either edge, so one colour fills the view.
 */
public class ColorBg extends View {

    private static final long DURATION = 300;

    private final Paint startPaint = new Paint();
    private final Paint endPaint = new Paint();
    /** Divider position as a share of the width, 0 at the start edge and 1 at the end edge. */
    private float divider = 0.5f;
    private ValueAnimator animator;

    public ColorBg(Context context) {
        this(context, null);
    }

    public ColorBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        startPaint.setColor(ContextCompat.getColor(context, R.color.app_pink));
        endPaint.setColor(ContextCompat.getColor(context, R.color.app_green));
    }

    /** The end colour (green) fills the view. */
    public void animateDividerToStart() {
        animateDivider(0f);
    }

    /** The start colour (pink) fills the view. */
    public void animateDividerToEnd() {
        animateDivider(1f);
    }

    private void animateDivider(float target) {
        // A running animation is stopped so two never write divider at once. The new one starts
        // from the current position, so a reversal midway does not jump.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(divider, target);
        // The duration is fixed whatever the distance: 0.5 to 0 takes as long as 0 to 1.
        animator.setDuration(DURATION);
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
        // For example, width 400 and divider 0.25 give pink from 0 to 100 and green from 100 to
        // 400.
        float x = getWidth() * divider;
        canvas.drawRect(0, 0, x, getHeight(), startPaint);
        canvas.drawRect(x, 0, getWidth(), getHeight(), endPaint);
    }
}

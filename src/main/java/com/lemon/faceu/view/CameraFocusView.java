/*
 * Draws a tap-to-focus indicator: a filled circle with a shadowed ring around it, centred on the
 * point given to startFocus. startFocus resets the state, sets isShowing and starts a chain of
 * four animators, each started by the previous one's end listener: expand, shrink, blink, then
 * fade. The update listeners write the shared radius, gap, stroke width and paint colours, and
 * onDraw paints both circles from them while isShowing is set. The fade end listener clears
 * isShowing, so nothing is drawn until the next startFocus.
 */
package com.lemon.faceu.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;

public class CameraFocusView extends View{

    /**
     * Pixel sizes converted from dp: the fill grows from 22.5dp to 35.5dp during expand and
     * settles at 27.5dp after shrink, the ring stroke widens from 1dp to 1.5dp, and the gap
     * between fill and ring starts at 2.5dp.
     */
    int innerStartRadius = CommonUtils.dpToPx(22.5f);
    int outerRadius = CommonUtils.dpToPx(35.5f);
    int innerRadius = CommonUtils.dpToPx(27.5f);
    float strokeMinWidth = CommonUtils.dpToPx(1.0f);
    float strokeMaxWidth = CommonUtils.dpToPx(1.5f);
    int pulseMaxRadius_ = CommonUtils.dpToPx(2.5f);

    Paint fillPaint;
    Paint strokePaint;

    int transparentColor;
    int transparentBlackColor;
    int focusColor;
    int whiteTenColor;
    int whiteSixtyColor;
    int shadowColor;
    int whiteSeventyColor;

    ValueAnimator expandAnimator;
    ValueAnimator shrinkAnimator;
    ValueAnimator blinkAnimator;
    ValueAnimator fadeAnimator;

    /**
     * Shared by the update listeners and onDraw; focusX and focusY are the circle centre in this
     * view's coordinates.
     */
    float focusX;
    float focusY;
    float circleRadius;
    float pulseRadius;
    float currentStrokeWidth;

    boolean isShowing;

    public CameraFocusView(Context context) {
        super(context);
        init(context);
    }

    public CameraFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraFocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        transparentColor = ContextCompat.getColor(context, R.color.transparent);
        transparentBlackColor = ContextCompat.getColor(context, R.color.transparent_black);
        focusColor = ContextCompat.getColor(context, R.color.white);
        whiteTenColor = ContextCompat.getColor(context, R.color.white_ten_percent);
        whiteSixtyColor = ContextCompat.getColor(context, R.color.white_sixty_percent);
        shadowColor = ContextCompat.getColor(context, R.color.black_thirty_percent);
        whiteSeventyColor = ContextCompat.getColor(context, R.color.white_seventy_percent);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(transparentColor);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(transparentColor);
        strokePaint.setShadowLayer(CommonUtils.dpToPx(1.0f), 0, 0, shadowColor);

        // Each ofFloat(1.0f) animator runs its value from 0 to 1, which the listeners use as a
        // progress fraction; the four durations add up to 1360 ms.
        expandAnimator = ValueAnimator.ofFloat(1.0f);
        expandAnimator.setDuration(220);
        expandAnimator.addUpdateListener(expandUpdateListener);
        expandAnimator.addListener(expandEndListener);

        shrinkAnimator = ValueAnimator.ofFloat(1.0f);
        shrinkAnimator.setDuration(240);
        shrinkAnimator.addUpdateListener(shrinkUpdateListener);
        shrinkAnimator.addListener(shrinkEndListener);

        blinkAnimator = ValueAnimator.ofFloat(1.0f);
        blinkAnimator.setDuration(350);
        blinkAnimator.addUpdateListener(blinkUpdateListener);
        blinkAnimator.addListener(blinkEndListener);

        fadeAnimator = ValueAnimator.ofFloat(1.0f);
        fadeAnimator.setDuration(550);
        fadeAnimator.addUpdateListener(fadeUpdateListener);
        fadeAnimator.addListener(fadeEndListener);

        // The ring's shadow is a shadow layer on a circle stroke, which older hardware-accelerated
        // canvases do not draw, so the view renders in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, strokePaint);
    }

    void reset() {
        // cancel() on a running animator also calls its onAnimationEnd, which starts the next
        // stage; cancelling in chain order stops each stage started that way on the following
        // line.
        expandAnimator.cancel();
        shrinkAnimator.cancel();
        blinkAnimator.cancel();
        fadeAnimator.cancel();

        circleRadius = innerStartRadius;
        pulseRadius = pulseMaxRadius_;

        // setColor also replaces the zero alpha the fade end listener left on both paints; the
        // ring stays transparent until the expand listener colours it.
        fillPaint.setColor(whiteTenColor);
        strokePaint.setColor(whiteTenColor);
        strokePaint.setColor(transparentColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isShowing) {
            canvas.drawCircle(focusX, focusY, circleRadius, fillPaint);
            // Adding the gap and half the stroke width puts the stroke's inner edge pulseRadius
            // outside the fill. At expand start (22.5dp fill, 2.5dp gap, 1dp stroke) the stroke
            // centre is at 25.5dp; at fraction 0.5 (29dp fill, no gap, 1.25dp stroke) its inner
            // edge touches the fill.
            canvas.drawCircle(focusX, focusY, circleRadius + pulseRadius + currentStrokeWidth / 2, strokePaint);
        }
    }

    ValueAnimator.AnimatorUpdateListener expandUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (strokePaint == null || fillPaint == null) {
                return;
            }

            float fraction = (float) animation.getAnimatedValue();
            // Radius, ring colour and stroke width move linearly with the value over the whole
            // stage.
            circleRadius = innerStartRadius + (outerRadius - innerStartRadius) * fraction;
            int strokeColor = CommonUtils.blendColors(whiteTenColor, focusColor, fraction);
            strokePaint.setColor(strokeColor);

            currentStrokeWidth = strokeMinWidth + (strokeMaxWidth - strokeMinWidth) * fraction;
            strokePaint.setStrokeWidth(currentStrokeWidth);

            int fillColor;
            // First half closes the gap and brightens the fill; second half fades the fill out. At
            // 0.25 the gap is 2.5dp × 0.5 = 1.25dp and the fill is halfway from ten to sixty
            // percent white; at 0.75 it is halfway from sixty percent white to transparent.
            if (fraction <= 0.5f) {
                pulseRadius = pulseMaxRadius_ * (1.0f - fraction * 2);
                fillColor = CommonUtils.blendColors(whiteTenColor, whiteSixtyColor, fraction * 2);
            } else {
                pulseRadius = 0.0f;
                fillColor = CommonUtils.blendColors(whiteSixtyColor, transparentColor, fraction * 2 - 1.0f);
            }

            fillPaint.setColor(fillColor);

            invalidate();
        }
    };

    AnimatorListenerAdapter expandEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (shrinkAnimator != null) {
                shrinkAnimator.start();
            }
        }
    };

    ValueAnimator.AnimatorUpdateListener shrinkUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (strokePaint == null || fillPaint == null) {
                return;
            }

            float fraction = (float) animation.getAnimatedValue();
            // Pulls the fill back from 35.5dp to 27.5dp; at 0.5 it is 31.5dp.
            circleRadius = outerRadius - fraction * (outerRadius - innerRadius);

            invalidate();
        }
    };

    AnimatorListenerAdapter shrinkEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Sets the resting radius even when the stage ends through cancel() before reaching
            // its last value.
            circleRadius = innerRadius;

            if (blinkAnimator != null) {
                blinkAnimator.start();
            }
        }
    };

    ValueAnimator.AnimatorUpdateListener blinkUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (strokePaint == null || fillPaint == null) {
                return;
            }

            float fraction = (float) animation.getAnimatedValue();
            int strokeColor;
            // The ring dims from full white to seventy percent white at the midpoint and back
            // again.
            if (fraction < 0.5f) {
                strokeColor = CommonUtils.blendColors(focusColor, whiteSeventyColor, fraction * 2);
            } else {
                strokeColor = CommonUtils.blendColors(whiteSeventyColor, focusColor, (fraction - 0.5f) * 2);
            }
            strokePaint.setColor(strokeColor);
        }
    };

    AnimatorListenerAdapter blinkEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (fadeAnimator != null) {
                fadeAnimator.start();
            }
        }
    };

    ValueAnimator.AnimatorUpdateListener fadeUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (strokePaint == null || fillPaint == null) {
                return;
            }

            float fraction = (float) animation.getAnimatedValue();
            // Only the ring fades here; the fill already reached transparent at the end of expand.
            int strokeColor = CommonUtils.blendColors(focusColor, transparentColor, fraction);
            strokePaint.setColor(strokeColor);
            invalidate();
        }
    };

    AnimatorListenerAdapter fadeEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (strokePaint == null || fillPaint == null) {
                return;
            }

            // Zero alpha plus a cleared isShowing hides the indicator; reset restores the colours
            // on the next startFocus.
            strokePaint.setAlpha(0);
            fillPaint.setAlpha(0);
            isShowing = false;
            invalidate();
        }
    };

    /**
     * isShowing must be set after reset, because reset's cancellations can run the fade end
     * listener, which clears it.
     */
    public void startFocus(float x, float y) {
        reset();
        focusX = x;
        focusY = y;
        if (expandAnimator != null) {
            isShowing = true;
            expandAnimator.start();
        }
    }
}

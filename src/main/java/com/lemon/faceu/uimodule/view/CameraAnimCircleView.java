/*
 * Runs a two-phase animation begun by start(). Over 150 ms a ring thickens, contracts toward
 * targetRadius and blends from startColor to endColor, then over 50 ms a bitmap grows out from the
 * center. Both animators share one update listener and one end listener that branch on phase.
 * Ending the scale phase switches phase and starts the arrow animator, and ending the arrow phase
 * clears running, notifies the status listener and resets. Geometry is read lazily in onDraw from
 * half the view width, which is used for both center coordinates.
 */
package com.lemon.faceu.uimodule.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.R2;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 圆环缩放后显示中心图片的动画控件
 */

@NBSInstrumented
public class CameraAnimCircleView extends View {

    /**
     * Ring stroke width at the start, from srcOutCircleWidth, 1 px if unset.
     */
    private int startRingWidth;
    private int outerRadius;
    private int ringWidth;
    private int startColor;
    private int endColor;
    /**
     * Half the desWidth dimension: the ring's outer radius and its stroke width both end at this
     * value, and it is the final half-size of the bitmap.
     */
    private int targetRadius;
    private int ringColor;
    private Paint circlePaint;
    /**
     * Zero means not yet measured; onDraw fills it once the view has a positive width.
     */
    private int center = 0;
    private Paint arrowPaint;
    private RectF arrowRect;
    private int arrowSize;
    private AnimationStatusListener statusListener;
    private Bitmap mBitmap;
    /**
     * Set by start() and cleared only when the arrow phase ends, so start() is ignored for a whole
     * run.
     */
    boolean running = false;

    public CameraAnimCircleView(Context context) {
        this(context, null);
    }

    public CameraAnimCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraAnimCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R2.Styleable.CameraAnimCircleView, defStyleAttr, 0);

        // An exception is logged and construction continues, leaving any field not yet read at
        // zero or null; the finally block recycles the TypedArray either way.
        try {
            targetRadius = (int) (a.getDimension(R2.Styleable.CameraAnimCircleView_desWidth, 0.0f) / 2);
            startColor = a.getColor(R2.Styleable.CameraAnimCircleView_srcColor, 0xffffffff);
            endColor = a.getColor(R2.Styleable.CameraAnimCircleView_desColor, Color.parseColor("#32DAC3"));
            startRingWidth = (int) a.getDimension(R2.Styleable.CameraAnimCircleView_srcOutCircleWidth, 1.0f);
            Drawable drawable = a.getDrawable(R2.Styleable.CameraAnimCircleView_imageInnerResource);

            if (drawable != null) {
                mBitmap = CommonUtils.drawableToBitmap(drawable);
            } else {
                mBitmap = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R2.DrawableResources.edit_ic_down);
            }

        } catch (Exception e) {
            Logger.logException("CameraAnimCircleView", e);
        } finally {
            a.recycle();
        }

        initView();
    }

    ValueAnimator scaleAnimator;

    ValueAnimator arrowAnimator;

    private void initView() {
        // With a single value, ofFloat treats it as the end value; the listeners read the animated
        // value as a progress fraction.
        scaleAnimator = ValueAnimator.ofFloat(1f);
        scaleAnimator.setDuration(150);
        scaleAnimator.addUpdateListener(animatorUpdateListener);
        scaleAnimator.addListener(animatorListener);

        arrowAnimator = ValueAnimator.ofFloat(1f);
        arrowAnimator.setDuration(50);
        arrowAnimator.addUpdateListener(animatorUpdateListener);
        arrowAnimator.addListener(animatorListener);


        circlePaint = new Paint();
        circlePaint.setColor(startColor);

        arrowPaint = new Paint();
        arrowRect = new RectF(0, 0, 0, 0);
    }

    ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (phase == AnimPhase.circleScale) {
                float curPro = (float) animation.getAnimatedValue();
                // Example with center 100, targetRadius 40 and startRingWidth 2: at progress 0.5
                // the stroke is 2 + 19 = 21 and the outer radius is 100 - 30 = 70; at progress 1
                // both reach 40.
                ringWidth = startRingWidth + (int) (curPro * (targetRadius - startRingWidth));
                outerRadius = center - (int) (curPro * (center - targetRadius));
                ringColor = CommonUtils.blendArgb(curPro, startColor, endColor);
            } else {
                float curPro = (float) animation.getAnimatedValue();
                arrowSize = (int) (targetRadius * curPro);
            }

            invalidate();
        }
    };

    AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // The scale animator's end moves on to the arrow phase; the arrow animator's end
            // finishes the run.
            if (phase == AnimPhase.circleScale) {
                if (arrowAnimator != null) {
                    phase = AnimPhase.arrowShow;
                    arrowAnimator.start();
                }
            } else {
                running = false;
                // reset() runs after the listener, if any, has been told.
                if (statusListener != null) {
                    statusListener.end();
                }
                reset();

            }

        }
    };


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (center <= 0) {
            center = getWidth() / 2;
            ringWidth = startRingWidth;
            outerRadius = center;
            ringColor = startColor;
        }

        if(phase == AnimPhase.circleScale || phase == AnimPhase.arrowShow){
            //画大框
            circlePaint.setColor(ringColor);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setAntiAlias(true);
            circlePaint.setStrokeWidth(ringWidth);

            // A stroke is centered on its path, so this radius keeps the outer edge at
            // outerRadius; at the end, radius 20 with a 40 px stroke covers 0 to 40, a filled
            // disk.
            int realRadius = outerRadius - ringWidth / 2;
            canvas.drawCircle(center, center, realRadius, circlePaint);
        }

        if (phase == AnimPhase.arrowShow) {
            // The bitmap is scaled into a square of half-size arrowSize around the center, growing
            // to targetRadius.
            if (arrowRect == null) {
                arrowRect = new RectF(center - arrowSize, center - arrowSize, center + arrowSize, center + arrowSize);
            } else {
                arrowRect.set(center - arrowSize, center - arrowSize, center + arrowSize, center + arrowSize);
            }
            canvas.drawBitmap(mBitmap, null, arrowRect, arrowPaint);
        }

    }


    public void start() {
        if (!running) {
            if (scaleAnimator != null) {
                running = true;
                scaleAnimator.start();
            }
        }
    }

    /**
     * end() is called once per finished run, before the view resets its state.
     */
    public void setStautsLinstener(AnimationStatusListener linstener) {
        statusListener = linstener;
    }

    public interface AnimationStatusListener {
        void end();
    }

    private enum AnimPhase {
        circleScale,
        arrowShow

    }

    private AnimPhase phase = AnimPhase.circleScale;

    /**
     * Nothing is invalidated here, so the last frame stays on screen until the next redraw, which
     * then draws the starting ring.
     */
    private void reset(){
        ringWidth = startRingWidth;
        outerRadius = center;
        ringColor = startColor;
        phase = AnimPhase.circleScale;

    }

    public boolean isRunning(){
        return running;
    }
}

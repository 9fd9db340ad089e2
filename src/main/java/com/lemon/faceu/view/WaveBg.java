/*
 * Round 162dp indicator with two modes kept in state. State 0 draws two concentric filled circles
 * whose radii pulse together; state 1 draws a stroked arc that grows clockwise from the top. Each
 * animation is a CountdownTimer on the calling thread's looper whose listener updates waveOffset
 * or sweepAngle and then invalidates. The start methods call stop first, so only one timer chain
 * drives the view. Loading runs two chained phases, fast to 270 degrees and then slow to 350, and
 * finishLoading jumps to a full ring. Breathing begins at construction, and detaching stops all
 * timers.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.CountdownTimer;

public class WaveBg extends View {

    public static final int ringSize = CommonUtils.dpToPx(162.0f);
    public static final int outerRadius = CommonUtils.dpToPx(71.5f);
    public static final int innerRadius = CommonUtils.dpToPx(59.0f);
    public static final int maxWaveOffset = CommonUtils.dpToPx(9.5f);

    Paint fillPaintOuter;
    Paint fillPaintInner;
    /**
     * Extra radius added to both circles, swinging between 0 and about maxWaveOffset in waveStep
     * increments.
     */
    float waveOffset;
    float waveStep;
    boolean waveGrowing = true;
    int waveSteps = 20;

    /**
     * 0 for the breathing circles and 1 for the loading arc; onDraw chooses what to draw by it.
     */
    int state;

    int centerX;
    int centerY;

    int loadIntervalMs = 50;
    Paint arcPaint;
    RectF arcRect;
    float sweepAngle;
    float sweepStepA;
    float sweepStepB;
    float sweepStepC;

    CountdownTimer breathTimer;
    CountdownTimer loadTimer1;
    CountdownTimer loadTimer2;
    CountdownTimer loadTimer3;

    public WaveBg(Context context) {
        super(context);
        init();
    }

    public WaveBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveBg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        centerX = ringSize / 2;
        centerY = ringSize / 2;

        fillPaintOuter = new Paint();
        fillPaintOuter.setColor(0x3379C6F7);
        fillPaintOuter.setStyle(Paint.Style.FILL);

        fillPaintInner = new Paint();
        fillPaintInner.setColor(0x1A76B4EA);
        fillPaintOuter.setStyle(Paint.Style.FILL);

        // maxWaveOffset / 20 per tick, so a pulse takes about 20 ticks outward and 20 back.
        waveStep = (float)(maxWaveOffset) / waveSteps;

        arcPaint = new Paint();
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xB21BB6FE);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(CommonUtils.dpToPx(5.0f));
        int rr = CommonUtils.dpToPx(52.5f);
        // Arc circle of radius 52.5dp about the view centre, inside innerRadius; the 5dp
        // round-capped stroke is centred on it.
        arcRect = new RectF(centerX - rr, centerY - rr, centerX + rr, centerY + rr);

        // 270 / (2000 / 50) = 6.75 degrees per tick, so phase 1 reaches 270 in 40 ticks. Because
        // the division is integer, loadIntervalMs must stay at most 2000 to keep the quotient
        // non-zero.
        sweepStepA = 270f / (2000 / loadIntervalMs);
        // Phase 2 covers the last 80 degrees to 350 at 1.125 per tick, which takes 72 ticks once
        // the clamp is applied.
        sweepStepB = 1.125f;

        startBreathing();
    }

    public void startBreathing() {
        stop();
        sweepAngle = 0;
        state = 0;
        // Looper.myLooper() ties the ticks to the calling thread, and each tick invalidates, so
        // call this from the UI thread. waveOffset is not reset, so the pulse resumes from its
        // current radius.
        breathTimer = new CountdownTimer(Looper.myLooper(), breathCallback);
        breathTimer.start(0, 30);
    }

    public void startLoading() {
        stop();
        sweepAngle = 0f;
        state = 1;
        loadTimer1 = new CountdownTimer(Looper.myLooper(), phase1Callback);
        loadTimer1.start(0, loadIntervalMs);
    }

    public void finishLoading() {
        stop();
        state = 1;
        // Cancels any loading phase and shows the full ring at once; state 1 keeps onDraw on the
        // arc.
        sweepAngle = 360f;
        invalidate();
    }

    public void stop() {
        if (breathTimer != null) {
            breathTimer.stop();
        }
        if (loadTimer1 != null) {
            loadTimer1.stop();
        }
        if (loadTimer2 != null) {
            loadTimer2.stop();
        }
        if (loadTimer3 != null) {
            loadTimer3.stop();
        }
    }

    public void setBreathingPaused(boolean paused) {
        // Acts only in breathing mode. Resuming goes through startBreathing, so a fresh timer is
        // created.
        if (state == 0) {
            if (paused) {
                stop();
            } else {
                startBreathing();
            }
        }
    }

    CountdownTimer.TimerListener phase1Callback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // Each tick adds sweepStepA and clamps at 270. The tick that finds 270 already reached
            // stops this timer and starts phase 2 instead of drawing.
            if (sweepAngle < 270f) {
                sweepAngle += sweepStepA;
                sweepAngle = sweepAngle > 270f ? 270f : sweepAngle;
                invalidate();
            } else {
                loadTimer1.stop();
                loadTimer2 = new CountdownTimer(Looper.myLooper(), phase2Callback);
                loadTimer2.start(0, 50);
            }
        }
    };

    CountdownTimer.TimerListener phase2Callback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // Growth stops at 350, leaving the ring just short of closed until finishLoading fills
            // it.
            if (sweepAngle < 350) {
                sweepAngle += sweepStepB;
                sweepAngle = sweepAngle > 350f ? 350f : sweepAngle;
                invalidate();
            } else {
                loadTimer2.stop();
            }
        }
    };

    CountdownTimer.TimerListener phase3Callback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            if (sweepAngle < 360) {
                sweepAngle += sweepStepC;
                sweepAngle = sweepAngle > 360f ? 360f : sweepAngle;
                invalidate();
            } else {
                loadTimer3.stop();
            }
        }
    };

    CountdownTimer.TimerListener breathCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // The direction flips when the offset reaches maxWaveOffset on the way out and when it
            // falls to 0 or below on the way back, so either bound can be passed by up to one
            // waveStep.
            if (waveGrowing) {
                waveOffset += waveStep;
                waveGrowing = waveOffset < maxWaveOffset;
            } else {
                waveOffset -= waveStep;
                waveGrowing = waveOffset <= 0;
            }
            invalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == 0) {
            // The larger circle is drawn first and the smaller on top; both grow by waveOffset, so
            // the band between them stays outerRadius - innerRadius wide.
            canvas.drawCircle(centerX, centerY, outerRadius + waveOffset, fillPaintInner);
            canvas.drawCircle(centerX, centerY, innerRadius + waveOffset, fillPaintOuter);
        }
        if (state == 1) {
            // Angles run clockwise from 3 o'clock, so 270 starts the arc at 12 o'clock.
            canvas.drawArc(arcRect, 270f, sweepAngle, false, arcPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and always takes a ringSize square, which matches the centre
        // set in init.
        setMeasuredDimension(ringSize, ringSize);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}

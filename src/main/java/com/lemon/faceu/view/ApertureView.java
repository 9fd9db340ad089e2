/*
 * Draws a pulsing indicator: a fixed 7 dp centre dot inside a ring whose radius steps between 7 dp
 * and 10 dp. startAnimation creates a CountdownTimer on the main looper, and its listener moves
 * currentStep up and down and invalidates. onDraw turns currentStep into the ring radius, and
 * stopAnimation halts the ticker. The constructor calls init, which sets the paints and radii that
 * onDraw needs.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;

public class ApertureView
        extends View {
    Paint aperturePaint;
    Paint centerPaint;
    int innerRadius;
    int minRadius;
    float outerRadius;
    float radiusStep;
    int stepCount;
    int currentStep;
    /**
     * 0 means growing and 1 means shrinking; the value flips at each end of the step range.
     */
    int animDirection;
    CountdownTimer frameTicker;
    CountdownTimer.TimerListener frameListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // pulse the outer ring: grow up to stepCount, then shrink back to 0
            if (animDirection == 0) {
                // With stepCount 10, currentStep runs 0, 1, …, 10, 9, …, 0 and repeats.
                currentStep++;
                if (currentStep == stepCount)
                    animDirection = 1;
            } else if (animDirection == 1) {
                currentStep--;
                if (currentStep == 0)
                    animDirection = 0;
            }
            invalidate();
        }
    };

    public ApertureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public void restartAnimation() {
        startAnimation();
    }

    public void stopAnimation() {
        if (frameTicker != null) {
            frameTicker.stop();
        }
    }

    public void init() {
        centerPaint = new Paint();
        centerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        centerPaint.setColor(getResources().getColor(R.color.app_color_hint));
        centerPaint.setAntiAlias(true);

        aperturePaint = new Paint();
        aperturePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // ARGB literal with a fully opaque alpha.
        aperturePaint.setColor(0xFFC5F3E8);
        aperturePaint.setAntiAlias(true);

        innerRadius = StringUtils.dpToPx(getContext(), 7.0F);
        minRadius = innerRadius;
        outerRadius = StringUtils.dpToPx(getContext(), 10.0F);

        stepCount = 10;
        // E.g. where 7 dp is 21 px and 10 dp is 30 px, each step adds (30 - 21) / 10 = 0.9 px.
        radiusStep = (outerRadius - innerRadius) / stepCount;

        currentStep = 0;
        animDirection = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring radius is minRadius + radiusStep * currentStep, so 7 dp at step 0 and 10 dp at
        // step 10. The dot is drawn second so it covers the ring's centre.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, minRadius + radiusStep * currentStep, aperturePaint);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, innerRadius, centerPaint);
    }

    public void startAnimation() {
        // The old ticker is stopped before it is replaced, so two tickers never advance the step
        // at once.
        if (frameTicker != null) {
            frameTicker.stop();
        }
        frameTicker = new CountdownTimer(Looper.getMainLooper(), frameListener);
        // Ticks arrive on the main looper, so invalidate is called on the UI thread.
        frameTicker.start(0l, 90l);
    }

}

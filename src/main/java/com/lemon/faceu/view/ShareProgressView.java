/*
 * A fixed-size circular progress ring: a full track circle, with a round-capped arc drawn over it
 * whose sweep follows the percentage given to setUpProgress.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;

public class ShareProgressView extends View {
    /**
     * A fixed 65dp square, which onMeasure reports regardless of the parent's constraints.
     */
    public static final int viewWidth = CommonUtils.dpToPx(65);
    public static final int viewHeight = CommonUtils.dpToPx(65);


    int trackColor = getResources().getColor(R.color.remark_bg_color);
    int progressColor = getResources().getColor(R.color.app_color);

    float strokeWidth = CommonUtils.dpToPx(5.5f);
    /**
     * The 22.5dp radius plus half of the 5.5dp stroke reaches 25.25dp from the center, inside the
     * 32.5dp half-width, so the ring fits within the view.
     */
    float arcRadius = CommonUtils.dpToPx(22.5f);

    float centerX = viewWidth / 2;
    float centerY = viewHeight / 2;

    Paint progressPaint = new Paint();
    Paint trackPaint;

    RectF arcBounds;
    int sweepAngle;

    public ShareProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        trackPaint = new Paint();
        trackPaint.setColor(trackColor);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        arcBounds = new RectF(
                centerX - arcRadius,
                centerY - arcRadius,
                centerX + arcRadius,
                centerY + arcRadius
        );

        sweepAngle = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Angles run clockwise from 3 o'clock, so 270 starts at 12 o'clock. The track sweeps a
        // full 360, and the progress arc is drawn on top of it.
        canvas.drawArc(arcBounds, 270, 360, false, trackPaint);
        canvas.drawArc(arcBounds, 270, sweepAngle, false, progressPaint);
    }

    /**
     * Clamps to 0..100 and maps to degrees: 25 gives 90, 33 gives 118.8 truncated to 118, and 150
     * gives 360.
     */
    public void setUpProgress(int percent) {
        if (percent < 0) {
            sweepAngle = 0;
            invalidate();
        } else if (percent >= 100) {
            sweepAngle = 360;
            invalidate();
        } else {
            sweepAngle = (int) (percent * 360 / 100f);
            invalidate();
        }

    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        setMeasuredDimension(viewWidth, viewHeight);
    }


}

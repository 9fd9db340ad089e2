/*
 * Moves a filled circle once along a quadratic Bezier curve from start through anchor to end,
 * beginning as soon as the view is constructed. A ValueAnimator drives progress from 0 to 1. Each
 * tick stores the value, recomputes position with pointAt and invalidates the view. onDraw then
 * paints the circle at that point, with its radius shrinking linearly to half by the end.
 */
package com.lemon.faceu.music;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * The dot that flies from a downloaded song to the "my music" tab: it moves along the quadratic
 * Bezier curve from start through anchor to end, shrinking as it goes, in 500 ms.
 */
public class BezierView extends View {
    static final long DURATION_MS = 500;
    static final float RADIUS_DP = 6f;

    final int audioId;
    final PointF start;
    final PointF end;
    final PointF anchor;
    final PointF position = new PointF();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final float radius;
    float progress;

    public BezierView(Context context, int audioId, PointF start, PointF end, PointF anchor) {
        super(context);
        this.audioId = audioId;
        this.start = start;
        this.end = end;
        this.anchor = anchor;
        // The radius is converted from dp to pixels, so at a density of 3 it is 6 × 3 = 18 px.
        radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
        paint.setColor(0xff32dac3);
        // Starting at the start point means a draw that happens before the first animator tick
        // already shows the dot in the right place.
        position.set(start);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        // With the default factor the interpolator maps time to its square: halfway through the
        // 500 ms, progress is only 0.25, so the dot speeds up toward the end.
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                // The same PointF is overwritten on every tick, so no point is allocated per
                // frame.
                pointAt(progress, position);
                invalidate();
            }
        });
        animator.start();
    }

    /** B(t) = (1-t)^2 start + 2t(1-t) anchor + t^2 end. */
    void pointAt(float t, PointF out) {
        float u = 1 - t;
        // At t = 0.5 the weights are 0.25, 0.5 and 0.25. For start (0,0), anchor (100,0) and end
        // (100,100) that gives x = 0 + 50 + 25 = 75 and y = 0 + 0 + 25 = 25.
        out.x = u * u * start.x + 2 * t * u * anchor.x + t * t * end.x;
        out.y = u * u * start.y + 2 * t * u * anchor.y + t * t * end.y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius factor falls from 1 at progress 0 to 0.5 at progress 1. At progress 0.5 it is
        // 0.75, so an 18 px radius becomes 13.5 px.
        canvas.drawCircle(position.x, position.y, radius * (1 - 0.5f * progress), paint);
    }
}

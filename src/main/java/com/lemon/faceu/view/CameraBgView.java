/*
 * Paints white bars at the top and bottom of the camera preview to mask it to a ratio code. Code 0
 * draws no bars, code 1 leaves an area of screen width × 4/3 at the top, and code 2 leaves a
 * square of screen width below cameraTopMargin. setCameraRatio sets the bar heights at once, while
 * animateToRatio tweens them over 200 ms through RatioUpdater; both end in applyRects, which moves
 * the bars' inner edges and redraws. onLayout reapplies the ratio when the size changes and
 * reports the height change to NegativeBarListener. AnimEndListener is told 50 ms after a tween
 * ends.
 */
package com.lemon.faceu.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.camera.CameraFilterBase;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;

public class CameraBgView extends View {
    /**
     * Starts at screen size; onLayout replaces these with the view's actual right and bottom.
     */
    int viewWidth = CommonUtils.getScreenWidth();
    int viewHeight = CommonUtils.getScreenHeight();
    AnimEndListener animListener;
    NegativeBarListener barListener;
    Paint bgPaint;
    RectF topRect;
    RectF bottomRect;
    int topHeight;
    int bottomHeight;
    /**
     * Last ratio code applied; animateToRatio compares against it to skip repeats.
     */
    int ratio;
    ValueAnimator ratioAnimator;
    RatioUpdater ratioUpdater;
    AnimatorListenerAdapter animEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);

            // Notifies 50 ms after the tween, on the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (animListener != null)
                        animListener.onAnimationDone();
                }
            }, 50);
        }
    };

    public CameraBgView(Context context) {
        super(context);
        init();
    }

    public CameraBgView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public CameraBgView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    public void setCameraBgAnimLsn(AnimEndListener listener) {
        animListener = listener;
    }

    public void setOnNegativeBarListener(NegativeBarListener listener) {
        barListener = listener;
    }

    void init() {
        topRect = new RectF();
        bottomRect = new RectF();
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white));
        bgPaint.setStyle(Paint.Style.FILL);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ((topRect != null) && (bottomRect != null) && (bgPaint != null)) {
            // Zero-height bars are skipped rather than drawn empty.
            if (topHeight != 0)
                canvas.drawRect(topRect, bgPaint);
            if (bottomHeight != 0) {
                canvas.drawRect(bottomRect, bgPaint);
            }
        }
    }

    public void setCameraRatio(int ratio) {
        this.ratio = ratio;

        // An unknown code keeps the previous bar heights but still resets the rect edges.
        switch (ratio) {
            default:
                break;
            case 0:
                topHeight = 0;
                bottomHeight = 0;
                break;
            case 1:
                topHeight = 0;
                // Integer division runs first: width 1080 gives 1080 / 3 * 4 = 1440, so a 1920 px
                // tall view gets a 480 px bottom bar. Widths not divisible by 3 round down.
                bottomHeight = (viewHeight - CommonUtils.getScreenWidth() / 3 * 4);
                break;
            case 2:
                // The top bar equals cameraTopMargin, and the bottom bar covers everything below a
                // square of screen width under it.
                topHeight = CameraFilterBase.cameraTopMargin;
                bottomHeight = (viewHeight - CommonUtils.getScreenWidth() - CameraFilterBase.cameraTopMargin);
        }

        // The outer edges are fixed here; applyRects only moves the inner edges (the top bar's
        // bottom and the bottom bar's top).
        topRect.left = 0.0F;
        topRect.top = 0.0F;
        topRect.right = viewWidth;
        bottomRect.right = viewWidth;
        bottomRect.bottom = viewHeight;
        bottomRect.left = 0.0F;

        applyRects();
    }

    public void applyRects() {
        topRect.bottom = topHeight;
        // Measured up from viewHeight, so the bottom bar stays pinned to the view's bottom edge.
        bottomRect.top = (viewHeight - bottomHeight);
        invalidate();
    }

    public void animateToRatio(int ratio) {
        // The same code returns early, with no animation and no end callback.
        if (this.ratio == ratio)
            return;

        this.ratio = ratio;

        int targetTop = 0;
        int targetBottom = 0;

        // There is no default case, so an unknown code animates both bars to 0.
        switch (ratio) {
            case 0:
                targetTop = 0;
                targetBottom = 0;
                break;
            case 1:
                targetTop = 0;
                targetBottom = (viewHeight - CommonUtils.getScreenWidth() / 3 * 4);
                break;
            case 2:
                targetTop = CameraFilterBase.cameraTopMargin;
                targetBottom = (viewHeight - CommonUtils.getScreenWidth() - CameraFilterBase.cameraTopMargin);
        }

        // Deltas are start minus target and RatioUpdater subtracts them, so at progress 1 the
        // heights reach the targets. E.g. a bottom bar going from 480 to 0 has a delta of 480 and
        // is 240 at the halfway point.
        int deltaTop = topHeight - targetTop;
        int deltaBottom = bottomHeight - targetBottom;

        int startTop = topHeight;
        int startBottom = bottomHeight;

        // Removing the listeners before cancel keeps the old tween from firing animEndListener or
        // writing heights. The new tween starts from wherever the old one left the heights.
        if (ratioAnimator != null && ratioUpdater != null) {
            ratioAnimator.removeUpdateListener(ratioUpdater);
            ratioAnimator.removeAllListeners();
            ratioAnimator.cancel();
        }

        // A single-value float animator runs from 0 to 1.
        ratioAnimator = ValueAnimator.ofFloat(1f);
        ratioAnimator.setDuration(200l);
        ratioUpdater = new RatioUpdater(startTop, startBottom, deltaTop, deltaBottom);
        ratioAnimator.addUpdateListener(ratioUpdater);
        ratioAnimator.addListener(animEndListener);
        ratioAnimator.start();
    }


    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Acts only on a real size change with a positive size. deltaHeight is old height minus
        // new, so a shrinking view reports a positive value.
        if ((right > 0) && (bottom > 0) && ((viewWidth != right) || (viewHeight != bottom))) {
            int deltaHeight = viewHeight - bottom;
            viewWidth = right;
            viewHeight = bottom;
            // Recomputes the bars for the new size without animation.
            setCameraRatio(ratio);
            if (barListener != null)
                barListener.onBarHeightChanged(deltaHeight);
        }
    }

    /**
     * Mid-tween this is the interpolated height, not the target.
     */
    public int getBottomRectHeight() {
        return bottomHeight;
    }

    class RatioUpdater implements ValueAnimator.AnimatorUpdateListener {
        int startTop;
        int startBottom;
        int deltaTop;
        int deltaBottom;

        RatioUpdater(int startTop, int startBottom, int deltaTop, int deltaBottom) {
            this.startTop = startTop;
            this.startBottom = startBottom;
            this.deltaTop = deltaTop;
            this.deltaBottom = deltaBottom;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float progress = (Float) animation.getAnimatedValue();
            // The casts truncate each frame's offset toward zero; at progress 1 the heights land
            // exactly on the targets.
            topHeight = (startTop - (int) (deltaTop * progress));
            bottomHeight = (startBottom - (int) (progress * deltaBottom));
            applyRects();
        }
    }

    public interface AnimEndListener {
        void onAnimationDone();
    }

    public interface NegativeBarListener {
        void onBarHeightChanged(int deltaHeight);
    }
}

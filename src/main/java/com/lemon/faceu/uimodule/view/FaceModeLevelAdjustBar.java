/*
 * Draws a 0-to-100 slider with a text label above it, made of a string resource, the level and a
 * percent sign, plus a fixed marker dot at level 80. Geometry and paints are built on the first
 * size change, and the track sits two thirds of the way down the view so the label fits above it.
 * A drag that starts on the thumb changes the level in steps of ten. A short tap away from the
 * thumb reports the tapped level unsnapped and animates toward it over 300 ms, ignoring touch
 * meanwhile. The listener receives level changes and a no-argument end callback.
 */
package com.lemon.faceu.uimodule.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.uimodule.R;

public class FaceModeLevelAdjustBar extends View {

    public interface OnFaceLevelListener {
        void onLevelChangeEnd();

        void onLevelChanged(int level);
    }

    int maxLevel = 100;

    int minLevel = 0;
    /**
     * Stays a multiple of ten on the touch and animation paths, but setFaceModelLevel stores its
     * argument unsnapped until the next animation frame.
     */
    int level;
    /**
     * Drag origin captured at ACTION_DOWN; MOVE adds the finger's total offset in levels to this
     * value.
     */
    int startLevel;
    float downX;
    int centerY;
    int tickTop;
    int tickBottom;
    /**
     * Rebuilt on every draw, even while the label is hidden.
     */
    String levelText;

    int strokeWidth = CommonUtils.dpToPx(2.0f);

    int thumbRadius = CommonUtils.dpToPx(9.0f);

    int horizontalPadding = thumbRadius;

    int dotRadius = CommonUtils.dpToPx(2.0f);

    private OnFaceLevelListener levelListener;

    boolean touchable = true;
    // true when the touch started away from the thumb (a tap that jumps to a level)
    boolean dragging;

    int whiteColor;
    int whiteFortyPercentColor;
    int shadowColor;

    /**
     * Example: a 1054 px view with 27 px padding gives (1054 - 54) / 100 = 10 px per level.
     */
    float pixelsPerLevel;

    Paint progressPaint;
    Paint trackPaint;
    Paint thumbPaint;
    Paint dotPaint;
    Paint textPaint;

    Context mContext;

    int width;
    int height;

    boolean initialized = false;

    /**
     * Reused on every draw so measuring the label does not allocate.
     */
    Rect textBounds = new Rect();
    private boolean textVisible = true;

    public FaceModeLevelAdjustBar(Context context) {
        super(context);
        mContext = context;
    }

    public FaceModeLevelAdjustBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public FaceModeLevelAdjustBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Needs the width and height captured by onSizeChanged; also resets level to 50 and enables
     * drawing.
     */
    void initPaints() {

        // Example: a 300 px tall view puts the track at y 200, leaving the upper part for the
        // label.
        centerY = height * 2 / 3;

        tickTop = centerY - CommonUtils.dpToPx(3.0f);
        tickBottom = centerY + CommonUtils.dpToPx(3.0f);

        pixelsPerLevel = (float) (width - 2 * horizontalPadding) / maxLevel;

        // Software rendering lets the setShadowLayer shadows on lines and circles appear, which
        // hardware-accelerated canvases skip on older Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        whiteColor = ContextCompat.getColor(mContext, R.color.white);
        whiteFortyPercentColor = ContextCompat.getColor(
            mContext, R.color.white_forty_percent);

        shadowColor = 0x40000000;
        progressPaint = new Paint();
        progressPaint.setColor(whiteColor);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setShadowLayer(CommonUtils.dpToPx(1.0f), 0, 0, shadowColor);
        progressPaint.setAntiAlias(true);

        trackPaint = new Paint();
        trackPaint.setColor(whiteFortyPercentColor);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setShadowLayer(CommonUtils.dpToPx(1.0f), 0, 0, shadowColor);
        trackPaint.setAntiAlias(true);

        thumbPaint = new Paint();
        thumbPaint.setColor(whiteColor);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setShadowLayer(CommonUtils.dpToPx(3.0f), 0, 0, shadowColor);
        thumbPaint.setAntiAlias(true);

        dotPaint = new Paint();
        dotPaint.setColor(whiteColor);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(whiteColor);
        textPaint.setShadowLayer(CommonUtils.dpToPx(3.0f), 0, 0, shadowColor);
        textPaint.setTextSize(CommonUtils.dpToPx(14.0f));
        textPaint.setAntiAlias(true);

        level = 50;
        initialized = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (initialized) {
            float progressX = level * pixelsPerLevel;
            canvas.drawLine(horizontalPadding, centerY, width - horizontalPadding, centerY,
                trackPaint);
            canvas.drawLine(horizontalPadding, centerY, horizontalPadding + progressX, centerY,
                progressPaint);
            canvas.drawCircle(horizontalPadding + progressX, centerY, thumbRadius, thumbPaint);
            canvas.drawCircle(horizontalPadding + 80 * pixelsPerLevel, centerY, dotRadius,
                dotPaint);
            levelText = mContext.getString(R.string.str_thin_face) + level + "%";
            if (textVisible) {
                textPaint.getTextBounds(levelText, 0, levelText.length(), textBounds);
                // Centers the label horizontally, for example x = 500 - 90 = 410 for a 180 px wide
                // label in a 1000 px view; the baseline sits 38 dp above the track.
                canvas.drawText(levelText, width / 2 - textBounds.width() / 2,
                    centerY - CommonUtils.dpToPx(38.0f), textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touchable gates input here; the enabled state is not checked.
        if (touchable) {
            if (Math.abs(event.getY() - centerY) > 3 * thumbRadius) {
                // Returning false for an ACTION_DOWN outside the band tells Android this view does
                // not want the gesture, so it receives none of the gesture's later events.
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    startLevel = level;
                    dragging = !isTouchOnThumb(event.getX(), event.getY());
                    downX = event.getX();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!dragging) {
                        float x = event.getX();
                        // Example: startLevel 50 and a 65 px move at 10 px per level give 56,
                        // snapped to 60.
                        int newLevel = snapAndClamp((int) ((x - downX) / pixelsPerLevel)
                            + startLevel);
                        // The level is stored and reported only when a listener is set and the
                        // snapped value differs.
                        if (levelListener != null) {
                            if (level != newLevel) {
                                level = newLevel;
                                levelListener.onLevelChanged(level);
                            }
                        }
                        invalidate();
                        break;
                    }
                    // Off-thumb MOVE events return here, before the end callback.
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    float x = event.getX();
                    if (dragging && Math.abs(x - downX) <= CommonUtils.dpToPx(3.0f)) {
                        // Not snapped or clamped, so a tap at 43 levels reports 43 to the
                        // listener; the animation then settles at roundToTen(43) = 40.
                        int oldLevel = (int) ((x - horizontalPadding) / pixelsPerLevel);
                        if (levelListener != null) {
                            levelListener.onLevelChanged(oldLevel);
                        }
                        // Animates from the current level, because level is not set before this
                        // call, and blocks touch for 300 ms.
                        animateLevel(level, oldLevel);
                    }
                    break;
                }
            }

            // Fires after DOWN, UP and each thumb-drag MOVE, not only at the end of a gesture.
            if (levelListener != null) {
                levelListener.onLevelChangeEnd();
            }
            return true;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs only on the first sizing; later size changes keep the original geometry.
        if (height == 0 && width == 0) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
            initPaints();
        }
    }

    void animateLevel(final int fromLevel, final int toLevel) {
        touchable = false;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setTarget(this);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float updateValue = (float) animation.getAnimatedValue();
                // Each frame snaps the interpolated value, so the thumb moves in steps of ten; the
                // last frame lands on snapAndClamp(toLevel).
                level = snapAndClamp((int) (fromLevel + updateValue * (toLevel - fromLevel)));
                invalidate();
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                touchable = true;
                super.onAnimationEnd(animation);
            }
        });

        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.start();
    }

    /**
     * Example: 104 rounds to 100; 106 rounds to 110 and is clamped to 100.
     */
    int snapAndClamp(int value) {
        value = roundToTen(value);
        if (value > maxLevel) {
            value = maxLevel;
        } else if (value < minLevel) {
            value = minLevel;
        }
        return value;
    }

    boolean isTouchOnThumb(float downX, float downY) {
        // Counts a touch within 2.5 thumb radii of the thumb center on both axes as on the thumb.
        return Math.abs(downX - (horizontalPadding + level * pixelsPerLevel)) <= 2.5 * thumbRadius
            && Math.abs(downY - centerY) <= 2.5 * thumbRadius;
    }

    int roundToTen(int number) {
        // Rounds half up for non-negative values: 45 gives 50, 44 gives 40.
        return number % 10 >= 5 ? (number / 10 + 1) * 10 : (number / 10) * 10;
    }

    public void setFaceModelLevel(int faceModelLevel) {
        level = faceModelLevel;
        // The zero-length animation still snaps the stored level on its frames and blocks touch
        // for 300 ms.
        animateLevel(level, level);
    }

    public void setOnLevelChangeListener(OnFaceLevelListener listener) {
        levelListener = listener;
    }

    public void setTextVisible(int visibility) {
        // Any value other than VISIBLE hides the label while the slider is still drawn.
        if (visibility == View.VISIBLE) {
            textVisible = true;
        } else {
            textVisible = false;
        }
        invalidate();
    }
}

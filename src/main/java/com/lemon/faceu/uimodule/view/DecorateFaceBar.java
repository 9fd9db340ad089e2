/*
 * Draws a horizontal level slider from 0 to 100 in steps of ten and lets the user set the level by
 * dragging the thumb or tapping the track. Geometry and paints are built once, on the first size
 * change, and nothing is drawn before that. Each level maps to pixelsPerLevel pixels along a track
 * inset by one thumb radius on each side. A touch that starts on the thumb drags the level; a
 * touch that starts away from it and barely moves jumps to the tapped level through a 300 ms
 * animation, and touch input is ignored while it runs. A small dot marks a configurable default
 * level.
 */
package com.lemon.faceu.uimodule.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.uimodule.R;

public class DecorateFaceBar extends View {

    public interface OnDecorateLevelListener {
        void onLevelChangeEnd(int level);

        void onLevelChanged(int level);
    }

    /**
     * Upper bound used by snapAndClamp and the divisor in pixelsPerLevel, so the usable track
     * spans minLevel to this value.
     */
    int maxLevel = 100;

    int minLevel = 0;
    /**
     * Current level; touch and animation paths pass it through snapAndClamp, while
     * setFaceModelLevel stores its argument unsnapped until the first animation frame.
     */
    int level;
    /**
     * Level at ACTION_DOWN; thumb drags add the finger's total offset to this value rather than to
     * the live level, so rounding does not build up across MOVE events.
     */
    int startLevel;
    float downX;
    int centerY;

    int strokeWidth = CommonUtils.dpToPx(2.0f);

    int thumbRadius = CommonUtils.dpToPx(9.0f);

    /**
     * Insetting the track by the thumb radius keeps a thumb at level 0 or 100 drawn fully inside
     * the view.
     */
    int horizontalPadding = thumbRadius;

    int dotRadius = CommonUtils.dpToPx(2.0f);

    private OnDecorateLevelListener levelListener;

    /**
     * Cleared for the length of animateLevel; while false, onTouchEvent consumes events without
     * acting on them.
     */
    boolean touchable = true;
    // true when the touch started away from the thumb (a tap that jumps to a level)
    boolean dragging;

    int whiteColor;
    int whiteFortyPercentColor;
    int shadowColor;

    /**
     * Pixels per level along the track, for example (1054 - 2 * 27) / 100 = 10 for a 1054 px wide
     * view with 27 px padding.
     */
    float pixelsPerLevel;

    Paint progressPaint;
    Paint trackPaint;
    Paint thumbPaint;
    Paint dotPaint;

    Context mContext;

    int width;
    int height;

    boolean initialized = false;

    private int defaultValue = 50;

    public DecorateFaceBar(Context context) {
        super(context);
        mContext = context;
    }

    public DecorateFaceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public DecorateFaceBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Must run after width and height are captured in onSizeChanged, because the geometry is
     * derived from them; it also resets level to 50 and enables drawing.
     */
    void initPaints() {

        centerY = height / 2;

        pixelsPerLevel = (float) (width - 2 * horizontalPadding) / maxLevel;

        // Shadow layers set through setShadowLayer on lines and circles are not rendered by
        // hardware-accelerated canvases on older Android versions, so the view draws in software.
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
            // The marker dot sits at defaultValue on the same scale as the thumb, and nothing
            // clamps that value.
            canvas.drawCircle(horizontalPadding + defaultValue * pixelsPerLevel, centerY,
                    dotRadius, dotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled() && touchable) {
            // Touches more than three thumb radii above or below the track are consumed and
            // ignored, including their ACTION_UP.
            if (Math.abs(event.getY() - centerY) > thumbRadius * 3) {
                return true;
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
                        // Example: startLevel 50, downX 300, x 365 and 10 px per level give (int)
                        // 6.5 = 6, so 56, which snaps to 60.
                        int newLevel = snapAndClamp((int) ((x - downX) / pixelsPerLevel)
                            + startLevel);
                        // The new level is stored and reported only inside this listener check,
                        // and only when it differs, so MOVE events that snap to the same value
                        // produce no callback.
                        if (levelListener != null) {
                            if (level != newLevel) {
                                level = newLevel;
                                levelListener.onLevelChanged(level);
                            }
                        }
                        invalidate();
                        break;
                    }
                    // A MOVE in a gesture that started off the thumb returns here and skips
                    // onLevelChangeEnd.
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    float x = event.getX();
                    // A gesture that started off the thumb and travelled at most 3 dp is treated
                    // as a tap on the track.
                    if (dragging && Math.abs(x - downX) <= CommonUtils.dpToPx(3.0f)) {
                        // Example: x = 27 + 430 with 10 px per level gives 43, which snaps to 40.
                        int oldLevel = snapAndClamp((int) ((x - horizontalPadding) / pixelsPerLevel));

                        if (levelListener != null) {
                            if (level != oldLevel) {
                                level = oldLevel;
                                levelListener.onLevelChanged(oldLevel);
                            }
                        }
                        animateLevel(level, oldLevel);
                    }
                    break;
                }
            }

            // Runs after DOWN, UP and each thumb-drag MOVE, so the end callback fires repeatedly
            // during a gesture.
            if (levelListener != null) {
                levelListener.onLevelChangeEnd(level);
            }

            return true;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Initialises only on the first sizing, while both fields are still zero; later size
        // changes keep the original geometry.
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
                // Example: from 20 to 60 at fraction 0.3 gives 32, drawn as 30; at 0.5 it gives
                // 40.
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
        return Math.abs(downX - (horizontalPadding + level * pixelsPerLevel)) <= 2.5 * thumbRadius
            && Math.abs(downY - centerY) <= 2.5 * thumbRadius;
    }

    /**
     * Rounds half up for non-negative input (45 gives 50, 44 gives 40). Java truncation makes -7
     * give 0 and -15 give -10, which snapAndClamp then lifts to minLevel.
     */
    int roundToTen(int number) {
        return number % 10 >= 5 ? (number / 10 + 1) * 10 : (number / 10) * 10;
    }

    /**
     * The zero-length animation snaps the stored value on its frames, so 47 becomes 50, and touch
     * stays blocked for the 300 ms duration.
     */
    public void setFaceModelLevel(int faceModelLevel) {
        level = faceModelLevel;
        animateLevel(level, level);
    }

    public void setOnLevelChangeListener(OnDecorateLevelListener listener) {
        levelListener = listener;
    }

    public void setDeafaultValue(int deafaultValue) {
        this.defaultValue = deafaultValue;
        // postInvalidate queues the redraw on the UI thread, so the default can also be changed
        // from other threads.
        postInvalidate();
    }
}

package com.lemon.faceu.albumimport;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lemon.faceu.common.util.CommonUtils;

/**
 * The cut range over the strip of video frames: a start and an end mark the user drags, the frames
 * outside them dimmed, and a play mark that runs from start to end while the cut plays. One frame
 * of the strip, markWidth pixels wide, is one second; the strip starts markHeight pixels in.
 */
public class VideoSeekBarView extends View {

    public interface OnMarkMoveListener {
        void onMarkMoved(int start, int end);

        void onMarkTouchDown();
    }

    /**
     * The margin before the first frame and after the last, where the marks rest at the start.
     */
    public static final int markHeight = CommonUtils.dpToPx(40.0f);
    /**
     * Pixels of one second: five seconds fill the width between the two margins.
     */
    public static final int markWidth = Math.max(1, (CommonUtils.getScreenWidth() - 2 * markHeight) / 5);

    static final int MARK_STROKE = CommonUtils.dpToPx(3.0f);
    static final int TOUCH_SLOP = CommonUtils.dpToPx(24.0f);

    OnMarkMoveListener listener;
    int start = markHeight;
    /**
     * The marks start five seconds apart. With 120 px margins on a 1080 px screen, markWidth is
     * 168 and end is 120 + 840 = 960.
     */
    int end = markHeight + 5 * markWidth;
    float maxSeconds = 5;
    float playSeconds = 5;
    boolean playing;
    float playFraction;
    ValueAnimator playAnimator;
    /**
     * 0 while no mark is held, 1 for the start mark, 2 for the end mark.
     */
    int dragging;

    final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint dimPaint = new Paint();
    final Paint playPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VideoSeekBarView(Context context) {
        this(context, null);
    }

    public VideoSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setColor(Color.WHITE);
        markPaint.setStrokeWidth(MARK_STROKE);
        dimPaint.setColor(0x99000000);
        playPaint.setColor(0xFF32DAC3);
        playPaint.setStrokeWidth(MARK_STROKE);
    }

    public void setOnMarkMoveListener(OnMarkMoveListener listener) {
        this.listener = listener;
    }

    /**
     * The longest cut in seconds; the marks are put at the start and that length apart.
     */
    public void setDuration(float seconds, boolean isShortVideo) {
        maxSeconds = seconds;
        resetMark();
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
        invalidate();
    }

    public void resetMark() {
        start = markHeight;
        // With 3.5 s at 168 px per second, end is 120 + 588 = 708.
        end = markHeight + (int) (maxSeconds * markWidth);
        playFraction = 0;
        invalidate();
    }

    /**
     * How long the play mark takes from start to end.
     */
    public void setPlayMarkDuration(float seconds) {
        playSeconds = seconds;
    }

    public void setMarkPlaying(boolean isPlaying) {
        playing = isPlaying;
        if (isPlaying) {
            refreshAnimation();
        } else if (playAnimator != null) {
            playAnimator.cancel();
        }
        invalidate();
    }

    /**
     * Runs the play mark from the start mark again.
     */
    public void refreshAnimation() {
        if (playAnimator != null) {
            playAnimator.cancel();
        }
        playFraction = 0;
        // When not playing, or with no length, the play mark stays at the start mark.
        if (!playing || playSeconds <= 0) {
            invalidate();
            return;
        }
        // A new animator each time, so the mark runs from the start mark again even mid-run.
        playAnimator = ValueAnimator.ofFloat(0f, 1f);
        playAnimator.setDuration((long) (playSeconds * 1000));
        playAnimator.setInterpolator(new LinearInterpolator());
        playAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                playFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        playAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the update listener from redrawing a view that is no longer attached.
        if (playAnimator != null) {
            playAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        canvas.drawRect(0, 0, start, h, dimPaint);
        canvas.drawRect(end, 0, getWidth(), h, dimPaint);
        canvas.drawLine(start, 0, start, h, markPaint);
        canvas.drawLine(end, 0, end, h, markPaint);
        canvas.drawLine(start, 0, end, 0, markPaint);
        canvas.drawLine(start, h, end, h, markPaint);
        if (playing) {
            // The play mark sits as far between the marks as the animation is through its time.
            float x = start + (end - start) * playFraction;
            canvas.drawLine(x, 0, x, h, playPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Within reach of both marks, the nearer one is taken, and the start mark wins a
                // tie.
                if (Math.abs(x - start) <= TOUCH_SLOP && Math.abs(x - start) <= Math.abs(x - end)) {
                    dragging = 1;
                } else if (Math.abs(x - end) <= TOUCH_SLOP) {
                    dragging = 2;
                } else {
                    // A touch away from both marks is not taken, so the rest of that gesture goes
                    // elsewhere.
                    return false;
                }
                if (listener != null) {
                    listener.onMarkTouchDown();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                moveMark((int) x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != 0) {
                    // The listener hears the final positions, in pixels, once per drag.
                    moveMark((int) x);
                    dragging = 0;
                    if (listener != null) {
                        listener.onMarkMoved(start, end);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Keeps the held mark within the margins and the cut between one second and the longest cut.
     */
    void moveMark(int x) {
        // One second, or the whole longest cut when that is shorter than a second.
        int minLength = Math.min(markWidth, (int) (maxSeconds * markWidth));
        int maxLength = (int) (maxSeconds * markWidth);
        // The right limit is never left of the left margin, even in a view narrower than both
        // margins.
        int right = Math.max(markHeight, getWidth() - markHeight);
        if (dragging == 1) {
            // The start stays past the margin and between minLength and maxLength before the end.
            // With end 708, 3.5 s and 168 px, the start stays within 120..540.
            int value = Math.max(markHeight, Math.min(x, end - minLength));
            start = Math.max(value, end - maxLength);
        } else if (dragging == 2) {
            // The same for the end: within the right margin and between minLength and maxLength
            // after the start.
            int value = Math.min(right, Math.max(x, start + minLength));
            end = Math.min(value, start + maxLength);
        }
        invalidate();
    }
}

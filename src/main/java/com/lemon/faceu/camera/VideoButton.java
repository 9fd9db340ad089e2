/*
 * Draws a fixed-size round record button from outer, inner and ring circles plus a track and a
 * progress arc, all scaled by setScale(). Touches are handled by btnStatus: a down inside the hit
 * area leads to onPressDown(), a release leads to onPressUp(), and both report to
 * VideoButtonListener. onPressDown() restarts progressTimer and sets clickState to 1. onPressUp()
 * resets the drawing and, if the timer was still running, reports a click or a recording end
 * according to clickState.
 */
package com.lemon.faceu.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.CountdownTimer;

public class VideoButton extends View {

    /**
     * interceptPress() is asked only on a down in the default status; returning true consumes the
     * down without starting a press.
     */
    public interface VideoButtonListener {
        public void onPressFinished();

        public void onPressStart();

        public boolean interceptPress();

        public void onRecordFinish();

        public void onClick();
    }

    VideoButtonListener listener;

    static final int buttonSize = CommonUtils.dpToPx(96.0F);
    static final int ringStrokeWidth = CommonUtils.dpToPx(5.0F);

    int progressWidth;
    //ring color
    int highlightColor;
    int normalColor;
    //button color
    int pressedColor;

    boolean touchEnabled;
    Paint progressPaint;
    Paint innerPaint;
    Paint arcPaint;
    Paint circlePaint;
    Paint ringPaint;
    RectF arcRect;

    float arcStartAngle;
    float arcSweepAngle;

    float centerX;
    float centerY;
    /** 进度环的半径 **/
    float radius;
    float baseInnerRadius;
    float innerRadius;
    int outerRadius;
    float ringRadius;

    private RectF arcDrawRect = new RectF();

    long pressTime;
    float duration;
    CountdownTimer progressTimer;

    private boolean highlighted;
    private float scale;
    boolean videoEnabled;
    /**
     * Set to 1 on each press-down; onPressUp() reports onClick() for 1, and for 2 reports
     * onRecordFinish() and moves it to 3.
     */
    int clickState;

    int btnStatus;

    public VideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBtnStatus(int btnStatus) {
        this.btnStatus = btnStatus;
    }

    public void setVideoButtonLsn(VideoButtonListener videoButtonLsn) {
        this.listener = videoButtonLsn;
    }

    public void setVideoAble(boolean videoAble) {
        this.videoEnabled = videoAble;
    }

    public void setTouchAble(boolean touchAble) {
        this.touchEnabled = touchAble;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, outerRadius * scale, circlePaint);
        canvas.drawCircle(centerX, centerY, innerRadius * scale, innerPaint);
        canvas.drawCircle(centerX, centerY, (ringRadius - progressWidth / 2) * scale, ringPaint);

        // progress
        // 按 scale 缩放进度环的绘制区域
        arcDrawRect.set(arcRect.left + arcRect.width() * (1 - scale) / 2, arcRect.top + arcRect.height() * (1 - scale) / 2,
                arcRect.right - arcRect.width() * (1 - scale) / 2, arcRect.bottom - arcRect.height() * (1 - scale) / 2);
        // A full circle in arcPaint forms the track; the progress arc drawn next sweeps
        // arcSweepAngle degrees over it.
        canvas.drawArc(arcDrawRect, arcStartAngle, 360, false, arcPaint);
        canvas.drawArc(arcDrawRect, arcStartAngle, arcSweepAngle, false, progressPaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once onPressDown() in status 2 clears touchEnabled, later events reach this line and are
        // returned unhandled.
        if (!touchEnabled || btnStatus == 3) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Rejecting a down outside the hit area declines the whole gesture, since a view that
            // returns false on a down gets none of that gesture's later events.
            if (!isInsideButton(event.getX(), event.getY())) {
                return false;
            }
        }

        if (btnStatus == 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The listener is used here without a null check, so it must be set first; in
                    // this status an up reports a click.
                    listener.onPressStart();
                    innerPaint.setColor(pressedColor);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onClick();
                    break;
            }
        } else if (btnStatus == 2) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onPressDown();
                    break;
            }
        } else {
            // Any other status: interceptPress() can veto a down; otherwise the down starts
            // progress, and an up or cancel ends the press.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (listener != null && listener.interceptPress()) {
                        return true;
                    }
                    onPressDown();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onPressUp();
                    break;
            }
        }
        return true;
    }

    private boolean isInsideButton(float x, float y) {
        // Tests a square, not a circle: with centre (100, 100) and innerRadius 30, the point (125,
        // 125) is about 35 px away yet counts as inside.
        if (Math.abs(x - centerX) < innerRadius && Math.abs(y - centerY) < innerRadius) {
            return true;
        } else {
            return false;
        }
    }

    public void onPressDown() {
        if (btnStatus == 3) {
            return;
        }
        // Status 1 reports press start and click together, with no progress run.
        if (btnStatus == 1 ) {
            listener.onPressStart();
            listener.onClick();
        } else {
            if (btnStatus == 2) {
                // Status 2 takes no more touches until setTouchAble(true).
                touchEnabled = false;
            }

            listener.onPressStart();
            clickState = 1;
            pressTime = System.currentTimeMillis();
            progressTimer.stop();
            progressTimer.start(0, 16);
        }
    }

    public void onPressUp() {
        if (btnStatus != 0) {
            listener.onPressFinished();
            return;
        }

        //restore
        arcSweepAngle = 0;
        innerPaint.setColor(pressedColor);
        arcPaint.setColor(highlighted ? highlightColor : normalColor);
        innerRadius = baseInnerRadius;
        outerRadius = 0;
        arcRect = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        updateStrokeWidth();

        invalidate();

        // A running timer means this press is still live, and clickState then picks between a
        // click and a recording end.
        if (!progressTimer.isStopped()) {
            progressTimer.stop();
            if (clickState == 1) {
                listener.onClick();
            } else if (clickState == 2) {
                listener.onRecordFinish();
                clickState = 3;
            }
        }

        if (listener != null) {
            listener.onPressFinished();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        setMeasuredDimension(buttonSize, buttonSize);
    }

    private void updateStrokeWidth() {
        progressPaint.setStrokeWidth(ringStrokeWidth);
        arcPaint.setStrokeWidth(ringStrokeWidth);
        // The ring sits half a stroke outside the progress radius: radius 40 with a 10 px stroke
        // gives 45.
        ringRadius = this.radius + ringStrokeWidth / 2.0f;
    }

    public void setDuration(float ms) {
        duration = ms;
    }

    @Keep
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

}

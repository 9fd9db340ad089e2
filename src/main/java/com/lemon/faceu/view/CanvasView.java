package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lemon.faceu.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer a picture is painted on with the finger: each stroke is kept with its colour so the
 * last ones can be taken back. Holding the finger down while armed tells the hold listener (the
 * screen then hides its tools), the end of a stroke tells its colour, and an undo tells the colour
 * of the stroke now last (0 when none is left).
 */
public class CanvasView extends View {

    public interface TouchHoldListener {
        void onLongPress();
    }

    public interface StrokeEndListener {
        void onStrokeEnd(int pixelColor);
    }

    public interface UndoColorListener {
        void onUndoColor(int pixelColor);
    }

    /**
     * The colour is fixed when the stroke starts, so a later setPaintColor never recolours strokes
     * already drawn.
     */
    static class Stroke {
        final Path path = new Path();
        final int color;

        Stroke(int color) {
            this.color = color;
        }
    }

    /**
     * Set by the screen once a stroke ended; the next hold then tells the hold listener again.
     */
    public boolean holdPending = true;

    final List<Stroke> strokes = new ArrayList<>();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int paintColor = 0xffffffff;
    boolean touchAble = true;
    Stroke current;

    TouchHoldListener holdListener;
    StrokeEndListener strokeEndListener;
    UndoColorListener undoListener;

    /**
     * Runs after the long-press timeout. It acts only while the finger is still down (current is
     * set) and only once per arming: it clears holdPending, and the screen must set it again.
     */
    final Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            if (current != null && holdPending) {
                holdPending = false;
                if (holdListener != null) {
                    holdListener.onLongPress();
                }
            }
        }
    };

    public CanvasView(Context context) {
        this(context, null);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(CommonUtils.dpToPx(6.0f));
    }

    public void setListeners(TouchHoldListener hold, StrokeEndListener strokeEnd, UndoColorListener undo) {
        holdListener = hold;
        strokeEndListener = strokeEnd;
        undoListener = undo;
    }

    public void setPaintColor(int color) {
        paintColor = color;
    }

    public void setTouchAble(boolean touchAble) {
        this.touchAble = touchAble;
    }

    /**
     * The strokes painted so far, oldest first.
     */
    public List<Path> getDrawPath() {
        List<Path> paths = new ArrayList<>();
        for (Stroke stroke : strokes) {
            paths.add(stroke.path);
        }
        return paths;
    }

    /**
     * The colour of the last stroke; 0 when there is none.
     */
    public int getLastColor() {
        return strokes.isEmpty() ? 0 : strokes.get(strokes.size() - 1).color;
    }

    /**
     * Takes back the last stroke.
     */
    public void undo() {
        // On an empty list nothing is removed, but the listener is still told, with 0.
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
        if (undoListener != null) {
            undoListener.onUndoColor(getLastColor());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            // One Paint serves every stroke, so its colour is set again before each path.
            paint.setColor(stroke.color);
            canvas.drawPath(stroke.path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch reach views below, and this view gets no later events of
        // that gesture.
        if (!touchAble) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // getAction is not masked, so second-finger down and up events carry a pointer index,
        // match no case and go to the default branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The stroke is added on the down event, so even a tap leaves a dot that undo can
                // take back.
                current = new Stroke(paintColor);
                current.path.moveTo(x, y);
                strokes.add(current);
                // Posted on every down event and removed on up or cancel, so lifting before the
                // timeout never tells the hold listener.
                postDelayed(holdRunnable, ViewConfiguration.getLongPressTimeout());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(holdRunnable);
                if (current != null) {
                    current.path.lineTo(x, y);
                    current = null;
                    invalidate();
                    if (strokeEndListener != null) {
                        // The stroke just ended was appended last, so this is its colour.
                        strokeEndListener.onStrokeEnd(getLastColor());
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}

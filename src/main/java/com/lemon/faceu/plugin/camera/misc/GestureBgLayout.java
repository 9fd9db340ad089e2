/*
 * Every touch that reaches onTouchEvent is offered to the listener's onTouch first. Only if the
 * listener declines it does the layout report a press on down, feed the event to the pinch
 * detector and then the gesture detector, and report a release on up or cancel. Both detectors
 * call back into the same listener field, so with no listener set every callback stops and touches
 * go back to the plain RelativeLayout handling. Swipes are measured against a threshold scaled by
 * screen density.
 */
package com.lemon.faceu.plugin.camera.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

/**
 * The empty background of the camera and decorate screens: it turns touches into press, release,
 * tap, long press, pinch and horizontal swipe callbacks. With intercepting on, it takes the
 * touches from its children.
 */
public class GestureBgLayout extends RelativeLayout {

    public interface GestureListener {
        /** Every touch event first; true when the listener took it. */
        boolean onTouch(MotionEvent motionEvent);

        void onPressed();

        void onScale(float scaleFactor);

        void onRelease();

        void onTap();

        void onLongPress();

        void onSwipeLeft();

        void onSwipeRight();
    }

    /**
     * Minimum horizontal fling travel in dp; the constructor turns it into pixels, e.g. 50 dp at
     * density 2 gives 100 px.
     */
    static final int SWIPE_MIN_DISTANCE_DP = 50;

    GestureListener listener;
    boolean interceptEvent;
    final GestureDetector gestureDetector;
    final ScaleGestureDetector scaleDetector;
    final float swipeMinDistance;

    public GestureBgLayout(Context context) {
        this(context, null);
    }

    public GestureBgLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeMinDistance = SWIPE_MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets GestureDetector go on to report taps, long
                // presses and flings for this touch.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) {
                    listener.onTap();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) {
                    listener.onLongPress();
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event can be null when the detector did not see the down, so the fling
                // is dropped rather than measured.
                if (listener == null || e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // A fling counts as a swipe only when it travels at least swipeMinDistance
                // sideways and more sideways than vertically; e.g. dx -120 and dy 40 with a 100 px
                // threshold gives onSwipeLeft.
                if (Math.abs(dx) < swipeMinDistance || Math.abs(dx) < Math.abs(dy)) {
                    return false;
                }
                if (dx < 0) {
                    listener.onSwipeLeft();
                } else {
                    listener.onSwipeRight();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (listener != null) {
                    listener.onScale(detector.getScaleFactor());
                }
                return true;
            }
        });
    }

    public void setGestureLsn(GestureListener listener) {
        this.listener = listener;
    }

    public void setInterceptEvent(boolean interceptEvent) {
        this.interceptEvent = interceptEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With interceptEvent on, children never receive the touches; they all come to
        // onTouchEvent here.
        return interceptEvent || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        // A listener that takes the event skips every other callback for it, including onPressed
        // and onRelease.
        if (listener.onTouch(event)) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            listener.onPressed();
        }
        // Both detectors get every event the listener declined; the pinch detector sees it first.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            listener.onRelease();
        }
        // Returning true keeps the rest of the touch stream coming here whenever a listener is
        // set.
        return true;
    }
}

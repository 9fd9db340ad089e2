/*
 * Classifies a finished touch on this layout as a left, down or right swipe, or a click, and
 * reports it to a GestureListener. Normal RelativeLayout touch handling stays in place. DOWN
 * records the start point and time. An UP within 500 ms tests distance and angle from that point
 * in a fixed order, so at most one callback fires per gesture.
 */
package com.lemon.faceu.uimodule.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;

public class GestureRelativeLayout extends RelativeLayout {

    public interface GestureListener {
        void onSwipeLeft();
        void onSwipeRight();
        void onSwipeDown();
        void onClick();
    }

    GestureListener gestureListener;

    PointF downPoint = new PointF();
    // 默认最小滑动距离
    int swipeMinDistance = CommonUtils.dpToPx(20.0F);
    // 判定下滑的最小垂直距离
    int swipeVerticalDistance = CommonUtils.dpToPx(90.0F);
    // 判定点击的滑动距离
    int clickSlop = CommonUtils.dpToPx(10.0F);
    // 判定合法滑动时最大角度
    int maxAngle = 45;
    // 按下的时间
    long downTime;

    public GestureRelativeLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public GestureRelativeLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public GestureRelativeLayout(Context context) {
        this(context, null);
    }

    public void setOnGestureEventListener(GestureListener listener) {
        gestureListener = listener;
    }

    /**
     * The base result is returned, so UP only arrives here if the base class claimed the DOWN, for
     * example when the layout is clickable.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch(action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downPoint.x = event.getX();
                downPoint.y = event.getY();
                downTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_UP:

                if (System.currentTimeMillis() - downTime < 500) {
                    float leftDegree = computeAngle(downPoint, event, 0);
                    float downDegree = computeAngle(downPoint, event, -90);
                    float rightDegree = 180 - computeAbsAngle(downPoint, event);
                    // Left is tested first, then down, then right, then click. Example: down at
                    // (100,100) and up at (40,80) move 60 px left, about 18 degrees off
                    // horizontal; that is a left swipe if 60 px exceeds swipeMinDistance.
                    if ((downPoint.x - event.getX() > swipeMinDistance) && (leftDegree < maxAngle)) {
                        if (gestureListener != null) {
                            gestureListener.onSwipeLeft();
                        }
                    } else if (event.getY() - downPoint.y > swipeVerticalDistance && downDegree < maxAngle) {
                        if (gestureListener != null) {
                            gestureListener.onSwipeDown();
                        }
                    } else if (event.getX() - downPoint.x > swipeMinDistance && rightDegree < maxAngle) {
                        if (gestureListener != null) {
                            gestureListener.onSwipeRight();
                        }
                    } else if (System.currentTimeMillis() - downTime < 300 && Math.abs(downPoint.x - event.getX()) < clickSlop &&
                                Math.abs(downPoint.y - event.getY()) < clickSlop) {
                        if (gestureListener != null) {
                            gestureListener.onClick();
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    // 计算两点之间夹像与角度
    float computeAngle(PointF point, MotionEvent target, float baseAngle) {
        // A null input yields 0, which passes the angle test, so only the distance checks decide.
        if (point == null) {
            Logger.e("GestureRelativeLayout", "Touch point is null");
            return 0;
        }
        if (target == null) {
            Logger.e("GestureRelativeLayout", "MotionEvent is null");
            return 0;
        }

        // The vector points from the release back to the start, so atan2 gives about 0 degrees for
        // a leftward swipe and about -90 for a downward one, since screen y grows downward.
        // Example: start (100,100) and release (110,300) give about -92.9, which is 2.9 from base
        // -90.
        double x = point.x - target.getX(0);
        double y = point.y - target.getY(0);
        double radian = Math.atan2(y, x);
        return Math.abs(baseAngle - (float) Math.toDegrees(radian));
    }

    /**
     * Near 180 for a rightward swipe; onTouchEvent subtracts it from 180. Example: start (100,100)
     * and release (200,120) give about 168.7, a deviation of 11.3 degrees.
     */
    float computeAbsAngle(PointF point, MotionEvent target) {
        if (point == null) {
            Logger.e("GestureRelativeLayout", "Touch point is null");
            return 0;
        }
        if (target == null) {
            Logger.e("GestureRelativeLayout", "MotionEvent is null");
            return 0;
        }

        double x = point.x - target.getX(0);
        double y = point.y - target.getY(0);
        double radian = Math.atan2(y, x);
        return Math.abs((float) Math.toDegrees(radian));
    }
}

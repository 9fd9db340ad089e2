/*
 * All touch handling goes through dispatchTouchEvent. It stores the down point, and on an up that
 * moved less than the touch slop it reports whether the point lies on a visible TextTouchView
 * child, then passes the event on to normal dispatch. While not touchable, onInterceptTouchEvent
 * takes every event away from the children and onTouchEvent consumes it.
 */
package com.lemon.faceu.decorate;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.lemon.faceu.view.TextTouchView;

/**
 * The layer the stickers and the subtitle of a decorated picture lie in. A tap on it tells the
 * listener whether it hit the subtitle. While not touchable its children get no touches; while
 * covered (a cover lies over the picture) it takes no touches at all.
 */
public class OrnamentLayout extends RelativeLayout {

    public interface OnScreenClickListener {
        void onScreenClick(boolean isSubtitle);
    }

    OnScreenClickListener listener;
    boolean touchAble = true;
    boolean covered;
    float downX;
    float downY;
    final int touchSlop;

    public OrnamentLayout(Context context) {
        this(context, null);
    }

    public OrnamentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnClkScreen(OnScreenClickListener listener) {
        this.listener = listener;
    }

    public void setIsCovered(boolean covered) {
        this.covered = covered;
    }

    public void setTouchAble(boolean touchAble) {
        this.touchAble = touchAble;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false turns down the whole gesture, so neither the children nor the click
        // listener see it.
        if (covered) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && isTap(ev) && listener != null) {
            listener.onScreenClick(hitsSubtitle((int) ev.getX(), (int) ev.getY()));
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !touchAble || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming the down keeps the gesture coming to this layout. Without it, a down that no
        // child takes would end delivery, and the up needed for the tap report would never arrive.
        return isClickable() || !touchAble || super.onTouchEvent(event);
    }

    boolean isTap(MotionEvent ev) {
        // With a slop of 24, a down at (100,100) and an up at (120,90) give 20 and 10, so this is
        // a tap; an up at (130,100) gives 30 and is not. The comparison is strict.
        return Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop;
    }

    boolean hitsSubtitle(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // getHitRect gives the child's bounds in this layout's coordinates, the same space as
            // the event's x and y. Invisible or gone subtitles never count as hit.
            if (child instanceof TextTouchView && child.getVisibility() == View.VISIBLE) {
                child.getHitRect(rect);
                if (rect.contains(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Scroller whose scrolls all last one shared duration: both startScroll overloads pass the static
 * duration field to the base class, so any duration the caller asks for is dropped.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 滚动动画始终使用固定持续时间的Scroller
 */

public class FixedDurationScroller extends Scroller {

    /**
     * Static, so a new value changes the scroll time of every instance; it is in milliseconds, as
     * Scroller expects.
     */
    public static int duration = 500;

    public FixedDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * 忽略传入的持续时间，始终使用固定的duration
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, FixedDurationScroller.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}

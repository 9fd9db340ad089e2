/*
 * A ViewPager that scrolls pages with FixedDurationScroller and can ignore swipes. Both
 * constructors swap ViewPager's own scroller by reflection. setScrollable() sets the flag that
 * both touch methods check.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.lemon.faceu.sdk.utils.Logger;

import java.lang.reflect.Field;

/**
 * The preview pager: its pages scroll in FixedDurationScroller's time, and swiping can be turned
 * off while a page is being removed.
 */
public class GalleryViewPager extends ViewPager {
    /**
     * While false, the pager takes no drag, but its pages still get their own touches.
     */
    boolean scrollable = true;

    public GalleryViewPager(Context context) {
        super(context);
        initScroller();
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    void initScroller() {
        try {
            // mScroller is a private field of ViewPager, so it is reached by reflection. If the
            // field is not found, the error is logged and the default scroller stays.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new FixedDurationScroller(getContext(), new DecelerateInterpolator()));
        } catch (Exception e) {
            Logger.e("GalleryViewPager", "set scroller failed: " + e.getMessage());
        }
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here leaves the touch to the child page instead of starting a page drag.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}

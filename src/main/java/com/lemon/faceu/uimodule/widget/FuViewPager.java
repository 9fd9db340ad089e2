/*
 * A ViewPager whose swiping can be switched off, and which leaves a rightward drag on the first
 * page for its parent. Both touch overrides return false while slideEnable is false. Both catch
 * exceptions thrown by the base class and print them instead of letting them propagate.
 */
package com.lemon.faceu.uimodule.widget;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class FuViewPager extends ViewPager
{

    boolean slideEnable = true;
    float lastTouchX;
    /**
     * The paging touch slop from ViewConfiguration, read in the attribute-set constructor.
     */
    float touchSlop;

    public FuViewPager(Context context)
    {
        super(context);
    }

    public FuViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        try
        {
            // The && short-circuits, so the base class never sees events while sliding is
            // disabled.
            handled = slideEnable && super.onTouchEvent(event);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean handled = false;


        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                float curtX = event.getX();
                // The delta is measured from the previous event, not from the down event. For
                // example, x going from 100 to 130 with a slop of 24 gives 30, a rightward move.
                float deltaX = curtX - lastTouchX;


                lastTouchX = curtX;
                // a rightward swipe on the first page is not intercepted, so the parent can handle it
                if (Math.abs(deltaX) > touchSlop && deltaX > 0 && getCurrentItem() == 0)
                {
                    // Returns false without calling the base class, so the pager does not take the
                    // gesture on page 0.
                    return handled;
                }
                break;
        }

        try
        {
            handled = slideEnable && super.onInterceptTouchEvent(event);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return handled;
    }

    public void setSlideEnable(boolean enable)
    {
        slideEnable = enable;
    }
}

/*
 * A HorizontalScrollView that passes every scroll position change to one optional listener after
 * the base class has handled it.
 */
package com.lemon.faceu.uimodule.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView
{
    private OnScrollChangedListener scrollListener = null;

    public ObservableHorizontalScrollView(Context context)
    {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public void setScrollViewListener(OnScrollChangedListener listener)
    {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null)
        {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }


    /**
     * Receives the current left and top scroll offsets, followed by the previous ones.
     */
    public interface OnScrollChangedListener
    {
        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}

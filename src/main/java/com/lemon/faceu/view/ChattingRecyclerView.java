package com.lemon.faceu.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The chat's message list; a finger put down on it is told to the touch-down listener before the
 * list handles the touch.
 */
public class ChattingRecyclerView extends RecyclerView {

    public interface TouchDownListener {
        void onTouchActionDown();
    }

    TouchDownListener touchDownListener;

    public ChattingRecyclerView(Context context) {
        super(context);
    }

    public ChattingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChattingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchActionDownListener(TouchDownListener listener) {
        touchDownListener = listener;
    }

    /**
     * Overriding dispatch rather than onTouchEvent means the listener hears every down event, even
     * one a child consumes or the list intercepts. It is called before super, so it runs before
     * the list handles the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && null != touchDownListener) {
            touchDownListener.onTouchActionDown();
        }
        return super.dispatchTouchEvent(ev);
    }
}

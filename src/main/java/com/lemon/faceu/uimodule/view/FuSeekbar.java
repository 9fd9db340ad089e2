/*
 * A SeekBar whose touch input can be switched off with setSeekable.
 */
package com.lemon.faceu.uimodule.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class FuSeekbar extends SeekBar {

    boolean seekable = true;

    public FuSeekbar(Context context) {
        super(context);
    }

    public FuSeekbar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent keyEvent) {
        // Touches are ignored while seekable is false. Exceptions from the base handling are
        // swallowed, and the event is then reported as unhandled.
        if (seekable) {
            try {
                return super.onTouchEvent(keyEvent);
            } catch (Exception e) {

            }
        }
        return false;
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}

/*
 * Seek bar whose touch handling can be switched off; when off, or when the base handling throws,
 * events are reported unhandled.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class GallerySeekbar extends SeekBar {

    public GallerySeekbar(Context context) {
        super(context);
    }

    public GallerySeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean seekable = true;

    public void setSeekable(boolean enable) {
        this.seekable = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (seekable) {
            try {
                // Any exception from the base handler is swallowed and the event counts as
                // unhandled.
                return super.onTouchEvent(event);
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

package com.lemon.faceu.openglfilter.detector;

import android.graphics.Rect;

/**
 * One detected hand: its rect in surface coordinates.
 */
public class HandInfo {
    public final Rect rect = new Rect();

    public void reset() {
        rect.setEmpty();
    }
}

package com.lemon.faceu.gallery.ui.animation;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ViewResetUtil {

    public static void resetView( View view ) {
        // Three values reset to 1 and five to 0, then the last two take half the measured size.
        ViewCompat.g(view, 1.0f);
        ViewCompat.l(view, 1.0f);
        ViewCompat.k(view, 1.0f);
        ViewCompat.f(view, 0.0f);
        ViewCompat.e(view, 0.0f);
        ViewCompat.h(view, 0.0f);
        ViewCompat.j(view, 0.0f);
        ViewCompat.i(view, 0.0f);
        // Integer division truncates first, so a measured height of 101 gives 50. Before the first
        // measure pass both values are 0.
        ViewCompat.n(view, (float) (view.getMeasuredHeight() / 2));
        ViewCompat.m(view, (float) (view.getMeasuredWidth() / 2));
        ViewCompat.Y(view).b(null).h(0L);
    }
}

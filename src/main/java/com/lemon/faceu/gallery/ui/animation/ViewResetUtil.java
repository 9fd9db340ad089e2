/*
 * Returns a view to its neutral drawing state: full opacity, unit scale, and no translation or
 * rotation. It also clears the interpolator and start delay left on its ViewCompat animator.
 */
package com.lemon.faceu.gallery.ui.animation;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ViewResetUtil {

    public static void resetView( View view ) {
        ViewCompat.setAlpha(view, 1.0f);
        ViewCompat.setScaleY(view, 1.0f);
        ViewCompat.setScaleX(view, 1.0f);
        ViewCompat.setTranslationY(view, 0.0f);
        ViewCompat.setTranslationX(view, 0.0f);
        ViewCompat.setRotation(view, 0.0f);
        ViewCompat.setRotationY(view, 0.0f);
        ViewCompat.setRotationX(view, 0.0f);
        // The pivot goes to the centre of the measured size, using integer halves. A view not yet
        // measured gets pivot 0,0.
        ViewCompat.setPivotY(view, (float) (view.getMeasuredHeight() / 2));
        ViewCompat.setPivotX(view, (float) (view.getMeasuredWidth() / 2));
        ViewCompat.animate(view).setInterpolator(null).setStartDelay(0L);
    }
}

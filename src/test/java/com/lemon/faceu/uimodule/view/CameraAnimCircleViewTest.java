/*
 * Checks that a CameraAnimCircleView started with no listener draws no arrow in its first frame,
 * on its first start and again on a second start after the first run has ended. A Canvas subclass
 * counts the drawBitmap calls taken as arrows.
 */
package com.lemon.faceu.uimodule.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The save ring: each start first scales the ring, and only then shows the arrow. */
@RunWith(RobolectricTestRunner.class)
public class CameraAnimCircleViewTest {

    /** Counts the arrow pictures the view draws. */
    static class ArrowCounter extends Canvas {
        /**
         * Incremented once per drawBitmap call with source and destination rectangles; other
         * drawBitmap forms are not counted.
         */
        int arrows;

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            arrows++;
        }
    }

    /**
     * Starts the view, draws one frame into a counting canvas, then lets a second of looper time
     * pass so the run ends before the count is returned.
     */
    static int arrowsDrawnRightAfterStart(CameraAnimCircleView view) {
        view.start();
        ArrowCounter canvas = new ArrowCounter();
        view.draw(canvas);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);  // the run ends
        return canvas.arrows;
    }

    @Test
    public void aSecondStartWithoutListenerBeginsWithTheRingAgain() {
        CameraAnimCircleView view = new CameraAnimCircleView(Robolectric.setupActivity(Activity.class));
        // Gives the view a 100 by 100 size so drawing has bounds.
        view.layout(0, 0, 100, 100);
        assertEquals(0, arrowsDrawnRightAfterStart(view));
        // The second start must again begin with the ring, not the arrow left over from the first
        // run.
        assertEquals(0, arrowsDrawnRightAfterStart(view));
    }
}

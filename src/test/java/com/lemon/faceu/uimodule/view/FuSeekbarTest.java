/*
 * Checks that FuSeekbar ignores touches while not seekable and moves its progress while seekable.
 * The bar is laid out 200 by 10 with no padding and a max of 100, so x 150 is three quarters of
 * the way along.
 */
package com.lemon.faceu.uimodule.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FuSeekbar: a touch moves the progress only while it is seekable. */
@RunWith(RobolectricTestRunner.class)
public class FuSeekbarTest {

    /**
     * Sends a down and an up at x and height 5, and returns whether the down was consumed.
     */
    static boolean tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        boolean down = v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 5, 0));
        return down;
    }

    @Test
    public void touchMovesProgressOnlyWhenSeekable() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FuSeekbar bar = new FuSeekbar(activity);
        bar.setMax(100);
        bar.setPadding(0, 0, 0, 0);
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 200, 10);

        bar.setSeekable(false);
        // Not seekable: the down is not taken and progress stays 0.
        assertFalse(tap(bar, 150));
        assertEquals(0, bar.getProgress());

        bar.setSeekable(true);
        assertTrue(tap(bar, 150));
        // Three quarters of 100 is about 75; the check only needs more than half.
        assertTrue("progress " + bar.getProgress(), bar.getProgress() > 50);
    }
}

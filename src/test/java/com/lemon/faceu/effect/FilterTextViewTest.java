/*
 * Uses the paused main looper of Robolectric as a clock. The test shows a name, advances time in
 * fixed steps and checks when the view turns GONE. Both entry points are exercised: showText,
 * which takes a direction, and flashText, which has a longer hold.
 */
package com.lemon.faceu.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.lemon.faceu.common.events.FilterSwitchEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Switching filters on the camera shows the new filter's name briefly, sliding from its side. */
@RunWith(RobolectricTestRunner.class)
public class FilterTextViewTest {

    @Test
    public void nameSlidesInThenHides() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FilterTextView view = new FilterTextView(activity);
        activity.setContentView(view);
        view.showText("Mousse", FilterSwitchEvent.NEXT_DIRECTION);
        assertEquals("Mousse", view.getText().toString());
        assertEquals(View.VISIBLE, view.getVisibility());
        // showText also starts an animation on the view, here for the NEXT direction.
        assertNotNull(view.getAnimation());

        // a second switch before the name went restarts the 800 ms
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        view.showText("Love", FilterSwitchEvent.PRE_DIRECTION);
        // The second name arrived at 500 ms, so at 1000 ms it is only 500 ms old and the view is
        // still visible.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view.getVisibility());
        // At 1300 ms the second name has been shown for 800 ms, so the view hides. If the first
        // timer had kept running, the view would already have hidden at 800 ms.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, view.getVisibility());

        // a flashed name stays 1500 ms
        view.flashText("Oxygen");
        // 1499 ms is one short of the hold time, and the next single millisecond is the one that
        // hides the view.
        ShadowLooper.idleMainLooper(1499, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, view.getVisibility());
    }
}

/*
 * Robolectric test that builds the widget on a real activity context, then checks the subtitle's
 * visibility right after the scroll and again after the main looper's queued work has run.
 */
package com.lemon.faceu.uimodule.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** LayoutRolledText: scrollUp shows the subtitle, and it is hidden again once the scroll delay has passed. */
@RunWith(RobolectricTestRunner.class)
public class LayoutRolledTextTest {

    @Test
    public void scrollUpRollsBackAfterTheDelay() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LayoutRolledText text = new LayoutRolledText(activity, null);
        text.setTitle("Carol");
        text.setSubTitle("Faceu: carol_88");
        text.scrollUp();
        assertEquals(View.VISIBLE, text.subTitleView.getVisibility());

        // Advancing the main looper by two seconds runs tasks posted with delays up to that time,
        // so the later roll-back must be scheduled within two seconds for the GONE assertion to
        // pass.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, text.subTitleView.getVisibility());
    }
}

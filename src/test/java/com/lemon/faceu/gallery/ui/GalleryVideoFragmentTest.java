/*
 * Attaches a GalleryVideoFragment with empty arguments, so no video is given, into a plain
 * activity's content view and commits immediately. It reads the begin time label and the header
 * through GalleryResource ids, then clicks the video container twice and checks the header after
 * each click.
 */
package com.lemon.faceu.gallery.ui;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.gallery.GalleryResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video page opens with its controls hidden at zero time; taps on the video toggle them. */
@RunWith(RobolectricTestRunner.class)
public class GalleryVideoFragmentTest {

    @Test
    public void tapsToggleTheControls() {
        // The app context is set up before the activity and fragment are created, so the fragment
        // can use it during its creation.
        AppContext.initialize(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        GalleryVideoFragment fragment = new GalleryVideoFragment();
        fragment.setArguments(new Bundle());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        View root = fragment.getView();
        View header = root.findViewById(GalleryResource.Id.gallery_video_header);
        View container = root.findViewById(GalleryResource.Id.gallery_video_conatiner);
        // The begin label shows 00:00 because nothing has played yet.
        assertEquals("00:00", ((TextView) root.findViewById(GalleryResource.Id.gallery_video_time_begin)).getText().toString());
        assertEquals(View.GONE, header.getVisibility());

        // Expected sequence: the header is gone at first, still gone after one tap, and visible
        // after the second tap.
        container.performClick();
        assertEquals(View.GONE, header.getVisibility());
        container.performClick();
        assertEquals(View.VISIBLE, header.getVisibility());
    }
}

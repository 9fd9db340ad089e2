/*
 * Calls createFileShareIntent directly and inspects what it returns, unwrapping the inner send
 * intent from the chooser's EXTRA_INTENT.
 */
package com.lemon.faceu.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The share intent built for a picture file, wrapped in a chooser. */
@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {

    @Test
    public void pictureGoesOutAsSendWithOneStreamInAChooser() {
        Intent chooser = IntentUtils.createFileShareIntent("share", "image/jpeg", null, "/sdcard/pic.jpg");

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream is a file Uri built from the same path, so the path reaches the send intent
        // unchanged.
        assertEquals(Uri.fromFile(new java.io.File("/sdcard/pic.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void noFileGivesNoIntent() {
        // An empty path yields null rather than a chooser, so a caller must check the result
        // before starting it.
        assertNull(IntentUtils.createFileShareIntent("share", "image/jpeg", null, ""));
    }
}

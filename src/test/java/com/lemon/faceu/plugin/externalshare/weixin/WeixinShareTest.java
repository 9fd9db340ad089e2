/*
 * Checks that sharing a web page when WeChat is missing shows the user a toast saying so instead
 * of failing silently.
 */
package com.lemon.faceu.plugin.externalshare.weixin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sharing to WeChat on a device without WeChat. */
@RunWith(RobolectricTestRunner.class)
public class WeixinShareTest {

    @Test
    public void sharingWithoutWeChatTellsTheUser() {
        // The activity is built but never created, which is enough for a toast and keeps the
        // screen lifecycle out of the test.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        WeixinShareHelper.shareWebpage(activity, "https://example.com/s/1", "title", "content");
        assertTrue(ShadowToast.showedToast("WeChat is not installed"));
    }
}

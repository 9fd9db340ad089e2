/*
 * Builds DeepLinkWebViewActivity three times and reads the web view's last loaded URL from its
 * Robolectric shadow.
 */
package com.lemon.faceu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The linked web page screen. */
@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {

    @Test
    public void webPageOpensTheGivenUrlOrTheDeepLinksOne_andClosesWithoutOne() {
        // A plain URL under the "param2" extra is loaded exactly as given.
        Intent intent = new Intent().putExtra("param2", "https://localhost/result.html");
        DeepLinkWebViewActivity activity = Robolectric.buildActivity(DeepLinkWebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.wv_deeplink);
        assertEquals("https://localhost/result.html", Shadows.shadowOf(webView).getLastLoadedUrl());

        // Here the page comes percent-encoded in the deep link's url query parameter, and the web
        // view gets the decoded form.
        intent = new Intent().putExtra("uri_cmd_full", Uri.parse("faceu://web?url=https%3A%2F%2Flocalhost%2Fa.html"));
        activity = Robolectric.buildActivity(DeepLinkWebViewActivity.class, intent).setup().get();
        webView = (WebView) activity.findViewById(R.id.wv_deeplink);
        assertEquals("https://localhost/a.html", Shadows.shadowOf(webView).getLastLoadedUrl());

        // With neither extra, the activity finishes during setup.
        activity = Robolectric.buildActivity(DeepLinkWebViewActivity.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
    }

}

/*
 * Checks that the camera page shows its web entry once the server config turns it on, and that a
 * tap opens a web screen loading the configured page. The test writes a picture, a page and
 * globalconfig.json into a fresh temp folder and points the appserver.data property at it. It then
 * opens the camera page, waits until the entry is shown, taps it and compares the web view's last
 * loaded URL; tearDown closes the page after each test.
 */
package com.lemon.faceu.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.lemon.faceu.activity.DeepLinkWebViewActivity;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import appserver.AppServer;
import appserver.FilesGroup;

/** The camera page's web entry, which the server's config names (its picture and page): shown, a tap opens the page. */
@RunWith(RobolectricTestRunner.class)
public class WebEntryTest {

    @After
    public void tearDown() throws Exception {
        CameraPage.close();
    }

    @Test
    public void theWebEntryShowsOnceTheConfigNamesItAndATapOpensItsPage() throws Exception {
        File data = Files.createTempDirectory("appserver").toFile();
        // The folder is named before CameraPage.open, so the page's config and files come from it.
        System.setProperty("appserver.data", data.getPath());
        try (FileOutputStream out = new FileOutputStream(new File(data, "hot.png"))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(data, "hot.html").toPath(), "<html></html>".getBytes());
        Files.write(new File(data, "globalconfig.json").toPath(),
                "{\"appcfg\": {\"hot_flag\": 1, \"hot_pic\": \"hot.png\", \"hot_url\": \"hot.html\"}}".getBytes());
        View entry = CameraPage.open().getView().findViewById(R.id.h5_entrance_btn);
        AppStart.await(entry::isShown);
        CameraPage.tap(entry);
        DeepLinkWebViewActivity web = AppStart.started(DeepLinkWebViewActivity.class).get();
        // The expected URL is built from the server AppServer.start returns and the file name that
        // hot_url gives.
        assertEquals(FilesGroup.url(AppServer.start(), "hot.html"), shadowOf((WebView) web.findViewById(R.id.wv_deeplink)).getLastLoadedUrl());
    }
}

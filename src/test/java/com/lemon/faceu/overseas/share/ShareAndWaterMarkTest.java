/*
 * Runs the share entry fragment inside a bare host activity and checks where each kind of shot
 * goes. A picture is written into the share image folder and offered at once through the system
 * chooser. A video opens the share screen for a result, and that screen passes the file to the
 * chooser and finishes. A separate test taps a watermark cell and reads the choice back from the
 * signed-in account's settings.
 */
package com.lemon.faceu.overseas.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.lemon.faceu.activity.ShareActivity;
import com.lemon.faceu.activity.WaterMarkActivity;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Sharing a finished shot: a picture goes to the system's share chooser as a file of the share
 * folder, a video goes through the share screen. And the watermark choice opened from settings,
 * kept in the user's config.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndWaterMarkTest {

    /** Hosts the share entry, as the decorating screens do. */
    public static class Host extends FuActivity {
        /**
         * No content layout and an empty initContent leave only what the base activity builds, so
         * the fragment added later is the only content.
         */
        @Override
        protected int getContentLayoutId() {
            return 0;
        }

        @Override
        protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        }
    }

    @Before
    public void setUp() {
        // A saved account must exist before each test, because the watermark test reads the choice
        // back from this account's settings.
        AppContext.getInstance().saveAccountInfo("u7", "dog@example.com", "dog", "13800000007", 1, "t7",
                "Dog", "", "key", "", "", false, 0, 0);
    }

    /**
     * commitNow attaches the fragment right away, and idling the main looper then runs whatever it
     * posted, so anything it starts is already recorded when this returns.
     */
    Host share(Bundle args) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ShareEntryFragment entry = new ShareEntryFragment();
        entry.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, entry).commitNow();
        ShadowLooper.idleMainLooper();
        return host;
    }

    /**
     * The fragment receives an int key into the app's bitmap cache rather than the bitmap, so the
     * 64 by 48 image must stay in that cache until the fragment reads it.
     */
    Bundle shot() {
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Bundle args = new Bundle();
        args.putInt("bitmap_key", AppContext.getInstance().getBitmapCache().put(shot));
        return args;
    }

    /** The share the system's chooser offers. */
    Intent handedOn(Intent chooser) {
        // The chooser wraps the real share intent; this checks the wrapper's action and returns
        // the inner intent from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aPictureIsSavedInTheShareFolderAndHandedToTheSystemShare() {
        // With no video path in the arguments, the picture is shared straight away instead of
        // going through the share screen.
        Host host = share(shot());

        Intent sent = handedOn(shadowOf(host).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(picture.getPath());
        assertEquals(new File(PathConfig.SHARE_IMAGE_DIR).getAbsolutePath(), file.getParent());
        assertTrue(file.length() > 0);
    }

    @Test
    public void aVideoGoesThroughTheShareScreenWhichPassesItOnAndAnswersDone() {
        Bundle args = shot();
        // The video path and a false watermark flag make the fragment open ShareActivity for a
        // result instead of the chooser.
        args.putString("video_path", "/sdcard/faceu/clip.mp4");
        args.putBoolean("is_need_water_mark", false);
        Host host = share(args);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ShareActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(6, started.intent.getIntExtra("share_type", -1));

        // The share screen is built from the very intent the fragment started, so it sees the same
        // extras, including share type 6.
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, started.intent).setup().get();
        Intent sent = handedOn(shadowOf(screen).getNextStartedActivity());
        assertEquals(Uri.fromFile(new File("/sdcard/faceu/clip.mp4")), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Result code 1 and a finishing screen show it answered its caller right after handing the
        // video on.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTappedWatermarkIsKeptInTheUsersConfig() {
        WaterMarkActivity screen = Robolectric.buildActivity(WaterMarkActivity.class).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.gv_water_mark);

        // Cell 0 is built straight from the adapter, without any layout pass, so its click
        // listener is the one the adapter set.
        View empty = grid.getAdapter().getView(0, null, grid);
        empty.findViewById(R.id.res_img).performClick();

        // The defaults "default" and 0 differ from the expected values, so the asserts pass only
        // if the tap wrote both keys 80 and 81.
        assertEquals("empty", AppContext.getInstance().getAccount().getSettings().getString(80, "default"));
        assertEquals(-2, AppContext.getInstance().getAccount().getSettings().getInt(81, 0));
    }
}

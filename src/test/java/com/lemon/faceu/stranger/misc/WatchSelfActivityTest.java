/*
 * Each test signs in an account that has an intro video but no cover picture, then builds the
 * watch-self activity. The delete test scripts the local API server's answer for
 * setuserinfov2.php, then clicks delete and the dialog's positive button. It waits for the
 * activity to finish and checks both the recorded request body and the account's fields. The
 * replace test clicks replace, confirms, and expects the intro recorder as the next started
 * activity.
 */
package com.lemon.faceu.stranger.misc;

import android.content.Intent;
import android.os.Looper;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.stranger.recordintro.RecordIntroduceActivity;
import com.lemon.faceuoversea.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's own stranger intro: deleting it on the server, and replacing it by a new recording. */
@RunWith(RobolectricTestRunner.class)
public class WatchSelfActivityTest {
    @Before
    public void setUp() throws Exception {
        // Started before the account and the activity exist, so any request they send reaches it.
        LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        core.getAccount().setIntroPicUrl("");  // no cover to load: only the video is kept
        core.getAccount().setIntroVideoUrl("https://v.example/me.mp4");
    }

    @Test
    public void confirmedDeleteClearsTheIntroOnTheServerAndHere() throws Exception {
        final WatchSelfActivity activity = Robolectric.buildActivity(WatchSelfActivity.class).setup().get();
        // Registered before the click, so the request sent after confirming finds it; the reply
        // carries ret 0 and empty data.
        LocalApiServer.answer("setuserinfov2.php", new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\",\"data\":{}}"));
        activity.findViewById(R.id.btn_delete).performClick();
        // The confirmation dialog appears only after the looper runs, so its positive button can
        // be found only afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(com.lemon.faceu.uimodule.R.id.btn_positive).performClick();
        // Up to 500 rounds of 20 ms, about 10 seconds: the sleep lets the request complete and the
        // idle runs whatever it posts back.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        RecordedRequest request = LocalApiServer.request("setuserinfov2.php");
        // The request body is JSON, and its status field is the string "1" for this delete.
        assertEquals("1", new JSONObject(request.getBody().readUtf8()).getString("status"));
        assertTrue(activity.isFinishing());
        assertEquals("", AppContext.getInstance().getAccount().getIntroVideoUrl());
        // Locally the intro status becomes 1 and the video URL becomes empty, matching what was
        // sent.
        assertEquals(1, AppContext.getInstance().getAccount().getIntroStatus());
    }

    @Test
    public void confirmedReplaceOpensTheRecorder() {
        WatchSelfActivity activity = Robolectric.buildActivity(WatchSelfActivity.class).setup().get();
        activity.findViewById(R.id.btn_replace).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(com.lemon.faceu.uimodule.R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The next started intent names the recorder class directly.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordIntroduceActivity.class.getName(), next.getComponent().getClassName());
    }
}

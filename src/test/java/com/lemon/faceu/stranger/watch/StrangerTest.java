/*
 * Tests the stranger features against LocalApiServer, with account u5 saved in setUp. The cases
 * cover the paged list request, the dropping of strangers already seen, a page without URL
 * prefixes, the like-count screen, the tip-off report, the edit of nickname and sex, the like
 * request and the radar's search text. A test queues an answer, starts the work and waits in
 * waitFor, which polls while running main-thread work. The recorded request body is then parsed as
 * JSON and checked.
 */
package com.lemon.faceu.stranger.watch;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lemon.faceu.activity.TipOffActivity;
import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.stranger.introduction.StrangerLikeCountIntroductionActivity;
import com.lemon.faceu.strangervoip.EditInfoFragment;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar's page of nearby strangers and the like of one stranger, against the local server, and
 * the count of new likes shown before the stranger page, the report of a stranger and the edit of
 * the user's own name and sex for stranger calls.
 */
@RunWith(RobolectricTestRunner.class)
public class StrangerTest {
    /**
     * One page with two strangers: s1 has both a picture and a video file plus a city; s2 has an
     * empty vfile and islike "1". Each file name is joined to picurlpre or vurlpre.
     */
    static final String PAGE = "{\"ret\":0,\"errmsg\":\"\",\"data\":{\"picurlpre\":\"https://pic.example/\","
            + "\"vurlpre\":\"https://v.example/\",\"strangers\":["
            + "{\"uid\":\"s1\",\"lat\":1.5,\"lng\":2.5,\"ftype\":1,\"picfile\":\"a.jpg\",\"vfile\":\"a.mp4?t=1\",\"sex\":2,\"city\":\"Lyon\"},"
            + "{\"uid\":\"s2\",\"lat\":3,\"lng\":4,\"ftype\":0,\"picfile\":\"b.jpg\",\"vfile\":\"\",\"islike\":\"1\"}]}}";

    MockWebServer server;
    /**
     * Results of the last loadPage call, written by its callback: loaded holds the list, and
     * failed is set on error.
     */
    List<Stranger> loaded;
    boolean failed;
    /**
     * Stays null until the like callback answers, then holds whether the like succeeded.
     */
    Boolean liked;

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        // Saves u5 as the signed-in user; requests must send this uid.
        core.saveAccountInfo("u5", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        // The app keeps the strangers seen under /data, which all test JVMs share: an account of this test's own.
        new java.io.File(FileUtil.getUserFilesDir(core.getContext(), "u5"), "stranger.dat").delete();
    }

    /**
     * Polls up to 1000 times with 20 ms sleeps (about 20 s), running main-thread work each time;
     * it returns silently on timeout, so the assertions after it report the failure.
     */
    void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Clears both result fields, queues the answer for strangers.php and starts one list request;
     * the result is null when onError fired.
     */
    List<Stranger> loadPage(String answer) throws Exception {
        loaded = null;
        failed = false;
        LocalApiServer.answer("strangers.php", new MockResponse().setBody(answer));
        // The first argument, 2, reaches the body as seesex, and the last, 1, as page.
        new StrangerListRequest(2, 31.25, 121.5, 1, new StrangerListRequest.StrangerListCallback() {
            @Override
            public void onLoaded(List<Stranger> strangers) {
                loaded = strangers;
            }

            @Override
            public void onError() {
                failed = true;
            }
        }).start();
        waitFor(() -> loaded != null || failed);
        return loaded;
    }

    @Test
    public void pageOfStrangersIsAskedAndBuiltFromThePrefixes() throws Exception {
        List<Stranger> strangers = loadPage(PAGE);

        RecordedRequest request = LocalApiServer.request("strangers.php");
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("u5", body.getString("uid"));
        assertEquals("2", body.getString("seesex"));
        assertEquals("1", body.getString("page"));
        assertEquals(2, strangers.size());
        // The video URL is vurlpre plus the file name, with its query kept; an empty vfile gives
        // null rather than the bare prefix.
        assertEquals("https://v.example/a.mp4?t=1", strangers.get(0).videoUrl);
        assertEquals("Lyon", strangers.get(0).city);
        assertEquals("https://pic.example/b.jpg", strangers.get(1).picUrl);
        assertNull(strangers.get(1).videoUrl);
    }

    @Test
    public void strangersSeenBeforeAreDroppedUnlessLiked() throws Exception {
        // After the first load, s1 is dropped from the second load, while s2 is kept because its
        // islike is "1".
        loadPage(PAGE);
        List<Stranger> again = loadPage(PAGE);
        assertEquals(1, again.size());
        assertEquals("s2", again.get(0).uid);
    }

    @Test
    public void pageWithoutItsPrefixesFails() throws Exception {
        // Without picurlpre and vurlpre the page is reported through onError even though ret is 0,
        // so loaded stays null.
        assertNull(loadPage("{\"ret\":0,\"data\":{\"strangers\":[]}}"));
        assertTrue(failed);
    }

    @Test
    public void newLikesAreCountedThenTheStrangerPageIsAskedFor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StrangerLikeCountIntroductionActivity.class)
                .putExtra("likeCount", 3);
        StrangerLikeCountIntroductionActivity activity =
                Robolectric.buildActivity(StrangerLikeCountIntroductionActivity.class, intent).setup().get();
        assertEquals("3 strangers liked you",
                ((TextView) activity.findViewById(R.id.tv_stranger_like_count)).getText().toString());

        activity.findViewById(R.id.btn_stranger_like_count_go).performClick();
        // The go button must set RESULT_OK and finish the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tipOffSendsThePickedReasonAndClosesWhenTaken() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TipOffActivity.class)
                .putExtra("uid", "s9").putExtra("introPicUrl", "https://pic.example/c.jpg");
        final TipOffActivity activity = Robolectric.buildActivity(TipOffActivity.class, intent).setup().get();
        // The request count taken before the first click shows that submitting with no reason
        // picked sends nothing.
        int asked = server.getRequestCount();
        activity.findViewById(R.id.btn_tip_off_submit).performClick();
        assertEquals("nothing sent without a reason", asked, server.getRequestCount());

        LocalApiServer.answer("report.php", new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\",\"data\":{}}"));
        // Picking the ad reason must send reason 3 in the report body.
        activity.findViewById(R.id.rb_tip_off_ad).performClick();
        activity.findViewById(R.id.btn_tip_off_submit).performClick();
        waitFor(() -> activity.isFinishing());

        // The report body names the reported uid as touid.
        RecordedRequest request = LocalApiServer.request("report.php");
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("s9", body.getString("touid"));
        assertEquals(3, body.getInt("reason"));
        assertTrue(activity.isFinishing());
    }

    /**
     * A FuActivity with no content layout, used only to host fragments shown through
     * startFragment.
     */
    public static class HostActivity extends FuActivity {
        @Override
        protected int getContentLayoutId() {
            return 0;
        }

        @Override
        protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        }
    }

    @Test
    public void editedNicknameAndSexAreSavedToTheServer() throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // After startFragment, idling the looper shows EditInfoFragment, so its views can be found
        // from the host.
        host.startFragment(0, EditInfoFragment.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) host.findViewById(R.id.et_edit_info_nickname)).setText("Bobby");
        // Picking female must be sent as sex 2 and stored on the local account as well.
        host.findViewById(R.id.btn_edit_info_female).performClick();

        LocalApiServer.answer("setuserinfov2.php", new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\",\"data\":{}}"));
        host.findViewById(com.lemon.faceu.uimodule.R.id.btn_positive).performClick();
        // Waits until the local account's nickname has changed, which shows the server answer was
        // applied.
        waitFor(() -> "Bobby".equals(AppContext.getInstance().getAccount().getNickname()));

        RecordedRequest request = LocalApiServer.request("setuserinfov2.php");
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("Bobby", body.getString("nickname"));
        assertEquals(2, body.getInt("sex"));
        assertEquals(2, AppContext.getInstance().getAccount().getSex());
    }

    @Test
    public void likeSendsTheUidListAndReportsTheAnswer() throws Exception {
        LocalApiServer.answer("like.php", new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\",\"data\":{}}"));
        // The callback receives the uid and whether the like succeeded; liked stays null until it
        // runs.
        new StrangerActionRequest("s7", (uid, succeed) -> liked = succeed).start();
        waitFor(() -> liked != null);

        RecordedRequest request = LocalApiServer.request("like.php");
        // The uid is sent inside a uidlist array, not as a single field.
        assertEquals("s7", new JSONObject(request.getBody().readUtf8()).getJSONArray("uidlist").getString(0));
        assertNotNull(liked);
        assertTrue(liked);
    }

    @Test
    public void theRadarScreenShowsItsSearch() {
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper has run, the radar fragment's description must show the expected
        // searching text.
        TextView desc = (TextView) radar.radarFragment.getView().findViewById(R.id.tv_frag_radar_desc);
        assertEquals("正在查找附近的人", desc.getText().toString());
    }
}

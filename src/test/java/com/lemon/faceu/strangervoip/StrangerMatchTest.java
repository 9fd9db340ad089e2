/*
 * Drives StrangerMatchLogic against the local server and records what it tells a stub call view.
 * The stub turns only the begin, nickname, sex, matched-user and error callbacks into lines in
 * shown, so each test compares the whole sequence as one string. The first test checks that a
 * successful match reaches VoipLogic and the recorder and that cancel undoes it. The second checks
 * two kinds of refusal. The third opens ReportFragment in a small FuActivity host and checks what
 * is sent and what comes back as its result.
 */
package com.lemon.faceu.strangervoip;

import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.recorder.RecorderHolder;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.voip.VoipCallInfo;
import com.lemon.faceu.voip.interaction.VoipLogic;
import com.lemon.faceuoversea.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Matching with a stranger through the local server, and what the call screen is told. */
@RunWith(RobolectricTestRunner.class)
public class StrangerMatchTest {
    MockWebServer server;
    /**
     * Synchronized since callbacks may arrive off the test thread while the tests read its size.
     */
    final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

    VoipCallView view = new VoipCallView() {
        public void showMatchedUser(StrangerMatchLogic.MatchedUser user) {
            // Records display name, uid and sex; a null user is written as "user null".
            shown.add("user " + (user == null ? null : user.name + "/" + user.mUid + "/" + user.sex));
        }

        public void setCallDuration(long seconds) {
        }

        public void setMuted(boolean mute) {
        }

        public void showRoomUsers(String roomId, List<String> uids) {
        }

        public void showMatching() {
        }

        public void hideMatching() {
        }

        public void showNickname(String nickname) {
            shown.add("tips " + nickname);
        }

        public void showAvatar(String url) {
        }

        public void setSexSelected(int sex) {
            shown.add("sex " + sex);
        }

        public void showCallStarted() {
        }

        public void showVoipCall(VoipCallInfo voipCall) {
        }

        public void onBegin() {
            shown.add("begin");
        }

        public void showError(int errorCode, String errmsg) {
            shown.add("error " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
    }

    /**
     * Same polling as elsewhere: up to 500 rounds of 20 ms with the main looper idled, returning
     * without failing on timeout.
     */
    void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void matchedStrangerIsShownAndTheCallStartsInTheServersRoom() throws Exception {
        // Setting slot 127 is set to 2, and the match request is then expected to carry sex 2.
        AppContext.getInstance().getAccount().getSettings().setInt(127, 2);
        // The canned answer has an empty nickName and faceid fz, and the expected line user
        // fz/s5/1 shows that fz ends up as the name.
        LocalApiServer.answer("stranger/match", new MockResponse().setBody("{\"ret\":0,\"data\":{\"roomId\":\"STRAN9\",\"tips\":\"hi\","
                + "\"needPay\":true,\"seq\":\"o7\",\"user\":[{\"nickName\":\"\",\"faceid\":\"fz\",\"uid\":\"s5\",\"sex\":1}]}}"));
        StrangerMatchLogic logic = new StrangerMatchLogic();
        logic.startMatch(view);
        // Recorder status 1 marks the engine as started, the last step checked, so the wait ends
        // once the match has been acted on.
        waitFor(() -> RecorderHolder.getRecorder().getStatus() == 1);

        RecordedRequest request = LocalApiServer.request("stranger/match");
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals(2, body.getInt("sex"));
        assertEquals("tok1", body.getString("token"));
        // Order matters: begin comes first, then the tips text, and the matched user last.
        assertEquals("[begin, tips hi, user fz/s5/1]", shown.toString());
        assertEquals("STRAN9", VoipLogic.getInstance().getStrangerMatchRoomId());
        assertEquals(Collections.singletonList("s5"), VoipLogic.getInstance().getMemberIds());
        assertEquals("the callee's engine is started", 1, RecorderHolder.getRecorder().getStatus());

        // Cancelling must release VoipLogic and bring the recorder back to status 0.
        logic.cancelMatch();
        waitFor(() -> VoipLogic.getInstance().isReleased());
        assertTrue(VoipLogic.getInstance().isReleased());
        assertEquals(0, RecorderHolder.getRecorder().getStatus());
    }

    @Test
    public void refusedMatchesResetTheSexChoiceOrShowTheReasonKeptForLater() throws Exception {
        // Return code 5006 is answered by resetting the sex choice to 0 rather than by an error.
        LocalApiServer.answer("stranger/match", new MockResponse().setBody("{\"ret\":5006,\"errmsg\":\"sex\"}"));
        StrangerMatchLogic logic = new StrangerMatchLogic();
        logic.startMatch(view);
        // Two lines are expected each time: begin, then the outcome.
        waitFor(() -> shown.size() == 2);
        assertEquals("[begin, sex 0]", shown.toString());

        shown.clear();
        // A success code with rejectFlag 1 still counts as refused: the view gets error -10000 and
        // rejectMsg is stored in setting slot 138.
        LocalApiServer.answer("stranger/match", new MockResponse().setBody("{\"ret\":0,\"data\":{\"roomId\":\"r2\",\"rejectFlag\":1,\"rejectMsg\":\"banned\"}}"));
        logic.startMatch(view);
        waitFor(() -> shown.size() == 2);
        assertEquals("[begin, error -10000]", shown.toString());
        assertEquals("banned", AppContext.getInstance().getAccount().getSettings().getString(138, ""));
    }

    /**
     * Minimal FuActivity with no content layout, used only to host ReportFragment and catch the
     * bundle it hands back.
     */
    public static class HostActivity extends FuActivity {
        Bundle result;

        @Override
        protected int getContentLayoutId() {
            return 0;
        }

        @Override
        protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        }

        @Override
        protected void onFragmentResult(int reqCode, int resultCode, Bundle data) {
            result = data;
        }
    }

    @Test
    public void reportSendsTheRoomAndPickedReasonThenHandsBackTheUploadPlace() throws Exception {
        VoipLogic.getInstance().setStrangerMatchRoomId("STRAN9");
        final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("nickname", "fz");
        host.startFragment(7, ReportFragment.class, args);
        shadowOf(Looper.getMainLooper()).idle();
        // Snapshot of the request count, to prove the submit without a reason adds no request.
        int asked = server.getRequestCount();
        host.findViewById(R.id.btn_tip_off_submit).performClick();
        assertEquals("nothing sent without a reason", asked, server.getRequestCount());

        LocalApiServer.answer("stranger/report", new MockResponse().setBody("{\"ret\":0,\"data\":{\"upImg\":\"shot.jpg\",\"upToken\":\"t1\"}}"));
        // Picking the abuse option is expected to send reason "2".
        host.findViewById(R.id.rb_tip_off_abuse).performClick();
        host.findViewById(R.id.btn_tip_off_submit).performClick();
        // The result bundle arrives only after the report answer is handled.
        waitFor(() -> host.result != null);

        RecordedRequest request = LocalApiServer.request("stranger/report");
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        // The room id comes from VoipLogic, set at the start of the test.
        assertEquals("STRAN9", body.getString("rid"));
        assertEquals("2", body.getString("reason"));
        // The bundle copies upImg and upToken from the answer and the nickname from the fragment's
        // arguments.
        assertEquals("shot.jpg", host.result.getString("imgName"));
        assertEquals("t1", host.result.getString("imgToken"));
        assertEquals("fz", host.result.getString("nickname"));
    }
}

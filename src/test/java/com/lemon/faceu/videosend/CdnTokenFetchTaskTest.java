/*
 * Saves a signed-in account, queues a canned answer for uploadvideo.php, runs a CdnTokenFetchTask,
 * and checks both the request body it sent and the six values its listener received. A complete
 * answer gives success with the server's file name and token. An answer with ret 0 but no
 * qiniutoken gives failure with all values null.
 */
package com.lemon.faceu.videosend;

import android.os.Looper;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload token of a video comes from the server's answer; an answer missing a required field
 * reaches the listener as a failure with every value null.
 */
@RunWith(RobolectricTestRunner.class)
public class CdnTokenFetchTaskTest {
    @Before
    public void setUp() throws Exception {
        LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
    }

    /**
     * Each call checks the request before the result: with null as the constructor's second
     * argument, the body must hold filename v.mp4, an empty nonce, systime 123, type 2 and the
     * saved account's token, which concatenate to the expected string.
     */
    List<Object> fetch(String answer) throws Exception {
        LocalApiServer.answer("uploadvideo.php", new MockResponse().setBody(answer));
        final List<Object> result = new ArrayList<>();
        new CdnTokenFetchTask("v.mp4", null, "123", 2, new CdnTokenFetchTask.CdnTokenListener() {
            @Override
            public void onTokenResult(boolean ret, String fileName, String url, String token, String nonce, String sysTime) {
                result.addAll(Arrays.<Object>asList(ret, fileName, url, token, nonce, sysTime));
            }
        }).start();
        RecordedRequest request = LocalApiServer.request("uploadvideo.php");
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("v.mp4 / 123 2 tok1",
                body.getString("filename") + " " + body.getString("nonce") + "/ " + body.getString("systime")
                        + " " + body.getString("type") + " " + body.getString("token"));
        // Waits at most 50 rounds of 20 ms, about one second, idling the main looper each round so
        // a result posted there reaches the listener; an empty list is returned if none arrives.
        for (int i = 0; i < 50 && result.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void tokenComesFromTheAnswer() throws Exception {
        // The answer carries no url field, so the listener gets the empty string for url, and the
        // token is read from qiniutoken.
        assertEquals(Arrays.<Object>asList(true, "srv.mp4", "", "qt", "n1", "99"),
                fetch("{\"ret\":0,\"data\":{\"filename\":\"srv.mp4\",\"qiniutoken\":\"qt\",\"nonce\":\"n1\",\"systime\":\"99\"}}"));
    }

    @Test
    public void answerWithoutTokenIsAFailure() throws Exception {
        assertEquals(Arrays.<Object>asList(false, null, null, null, null, null),
                fetch("{\"ret\":0,\"data\":{\"filename\":\"srv.mp4\",\"nonce\":\"n1\",\"systime\":\"99\"}}"));
    }
}

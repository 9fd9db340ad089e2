/*
 * Each test queues an answer for feedback.php on the local server and sends one HttpRequest
 * through the app's SceneDispatcher to ApiUrls.feedbackUrl. The Result callback records which
 * method fired and with what JSON, and the recorded request shows what was posted. The tests cover
 * a success, an HTTP error, an error ret and a dropped connection.
 */
package com.lemon.faceu.common.download;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A request sent through the app's dispatcher to the ApiUrls host, and what its callback hears. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestServerTest {
    MockWebServer server;
    SceneDispatcher dispatcher;

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        dispatcher = AppContext.getInstance().getHttpManager();
    }

    /**
     * Only one callback is expected per send, so a latch of one lets await block until either
     * method fires, for at most 30 s.
     */
    static class Result implements HttpRequest.HttpCallback {
        final CountDownLatch done = new CountDownLatch(1);
        boolean success;
        JSONObject response;

        @Override
        public void onSuccess(HttpRequest scene, JSONObject response) {
            this.success = true;
            this.response = response;
            done.countDown();
        }

        @Override
        public void onFailure(HttpRequest scene, JSONObject response) {
            this.response = response;
            done.countDown();
        }

        Result await() throws InterruptedException {
            assertTrue("no callback", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    Result send() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("content", "hi");
        // A null value is included to check that it is left out of the posted body.
        params.put("fuid", null);
        Result result = new Result();
        dispatcher.send(new HttpRequest(ApiUrls.feedbackUrl, params, null), result);
        return result.await();
    }

    @Test
    public void successCarriesTheBody() throws Exception {
        LocalApiServer.answer("feedback.php", new MockResponse().setBody("{\"ret\":0,\"data\":\"ok\"}"));
        Result result = send();

        assertTrue(result.success);
        assertEquals("ok", result.response.getString("data"));
        RecordedRequest request = LocalApiServer.request("feedback.php");
        // null values are left out of the posted JSON
        assertEquals("{\"content\":\"hi\"}", request.getBody().readUtf8());
    }

    @Test
    public void serverErrorsFail() throws Exception {
        // An HTTP 500 reaches onFailure with a null response. The request is then taken off the
        // server so the next request() call finds the second send.
        LocalApiServer.answer("feedback.php", new MockResponse().setResponseCode(500));
        Result result = send();
        assertTrue(!result.success);
        assertNull(result.response);
        LocalApiServer.request("feedback.php");

        // a nonzero ret fails too, and hands the body on
        LocalApiServer.answer("feedback.php", new MockResponse().setBody("{\"ret\":3,\"errmsg\":\"bad\"}"));
        result = send();
        assertTrue(!result.success);
        assertEquals(3, result.response.getInt("ret"));
        LocalApiServer.request("feedback.php");
    }

    @Test
    public void networkFailureFails() throws Exception {
        // every connection, retries too, is closed before an answer
        QueueDispatcher queue = (QueueDispatcher) server.getDispatcher();
        // Fail-fast answers every connection with the disconnect response, in place of queued
        // answers. Because the server is shared, the finally block turns it off so later tests get
        // their queued answers again.
        queue.setFailFast(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        try {
            Result result = send();
            assertTrue(!result.success);
            assertNull(result.response);
        } finally {
            queue.setFailFast(false);
        }
    }
}

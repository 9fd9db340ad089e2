/*
 * Runs HttpRequest against a local HTTP server that records the posted JSON body and the did
 * header, and answers with a reply and status chosen per call. run builds a request with fixed
 * parameters and runs it on the test thread. It returns which listener callback fired and the JSON
 * it got, so each test checks the outcome and what was sent.
 */
package com.lemon.faceu.common.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** One outcome per request: success only for ret 0; ret 1004 logs the user out; the common fields go along. */
@RunWith(RobolectricTestRunner.class)
public class SecureHttpRequestTest {

    /**
     * These fields are shared between the test thread, which sets reply and status, and the server
     * handler, which records lastBody and lastDid.
     */
    HttpServer server;
    String reply;
    int status;
    JSONObject lastBody;
    String lastDid;

    @Before
    public void setUp() throws Exception {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free loopback port; run reads the chosen port back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) != -1; ) {
                bytes.write(buf, 0, n);
            }
            try {
                // A body that is not JSON leaves lastBody null rather than failing the exchange.
                lastBody = new JSONObject(bytes.toString("UTF-8"));
            } catch (Exception e) {
                lastBody = null;
            }
            lastDid = exchange.getRequestHeaders().getFirst("did");
            byte[] out = reply.getBytes("UTF-8");
            // Passing the exact length sends a fixed-length body; a length of 0 would select
            // chunked encoding instead.
            exchange.sendResponseHeaders(status, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    Object[] run(String replyJson, int httpStatus) {
        reply = replyJson;
        status = httpStatus;
        // Slot 0 holds the name of the callback that fired and slot 1 the JSON it received; both
        // stay null if no callback fires.
        final Object[] outcome = new Object[2];
        Map<String, Object> params = new HashMap<>();
        params.put("phone", "123");
        params.put("lan", "xx");
        // A null-valued parameter, which must not appear in the body.
        params.put("skipped", null);
        HttpRequest request = new HttpRequest("http://localhost:" + server.getAddress().getPort() + "/api",
                params, null);
        request.setListener(new HttpRequest.Listener() {
            @Override
            public void onSslError(HttpRequest scene) {
                outcome[0] = "ssl";
            }

            @Override
            public void onSuccess(HttpRequest scene, JSONObject resJson) {
                outcome[0] = "success";
                outcome[1] = resJson;
            }

            @Override
            public void onFailure(HttpRequest scene, JSONObject resJson) {
                outcome[0] = "failure";
                outcome[1] = resJson;
            }
        });
        // run is called directly, so the request completes and its callback fires before run
        // returns.
        request.run();
        return outcome;
    }

    @Test
    public void successCarriesTheCommonFields() throws Exception {
        Object[] outcome = run("{\"ret\":0,\"data\":{\"a\":1}}", 200);
        assertEquals("success", outcome[0]);
        assertEquals(1, ((JSONObject) outcome[1]).getJSONObject("data").getInt("a"));
        assertEquals("123", lastBody.getString("phone"));
        // The lan value passed in is replaced by the device language.
        assertEquals(DeviceInfo.getLanguage(), lastBody.getString("lan"));
        // vr and ch are added alongside the caller's parameters.
        assertTrue(lastBody.has("vr") && lastBody.has("ch") && !lastBody.has("skipped"));
        assertEquals(DeviceInfo.getDeviceId(), lastDid);
    }

    @Test
    public void failuresAndForcedLogout() throws Exception {
        Object[] outcome = run("{\"ret\":3,\"errmsg\":\"bad code\"}", 200);
        assertEquals("failure", outcome[0]);
        assertEquals("bad code", ((JSONObject) outcome[1]).getString("errmsg"));

        // A 500 status fails even with a JSON body, and an unparsable reply gives no JSON.
        assertEquals("failure", run("{}", 500)[0]);
        assertNull(run("not json", 200)[1]);

        // ret 1004 fails with no JSON and sends a force-offline broadcast flagged for kickoff,
        // which is the last broadcast sent.
        outcome = run("{\"ret\":1004}", 200);
        assertEquals("failure", outcome[0]);
        assertNull(outcome[1]);
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent kick = sent.get(sent.size() - 1);
        assertEquals("com.lemon.faceu.action.force_offline", kick.getAction());
        assertTrue(kick.getBooleanExtra("mainactivity:kickoff", false));
        assertNotNull(kick.getExtras());
    }
}

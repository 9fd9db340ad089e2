/*
 * Part of the app server stand-in (AppServer): one request as the app sent it (a JSON body, the
 * uid header), and the answers in the form the app's HttpRequest reads ("ret" 0 with "data").
 */
package appserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class ApiRequest {
    /** ret of a request whose uid and token name no signed-in account: the app goes offline. */
    public static final int RET_NOT_SIGNED_IN = 1004;
    static final Random random = new Random();

    public final AppServer server;
    public final RecordedRequest recorded;
    public final String path;
    public final JSONObject body;

    ApiRequest(AppServer server, RecordedRequest recorded, String path) throws JSONException {
        this.server = server;
        this.recorded = recorded;
        this.path = path;
        okio.Buffer raw = recorded.getBody().clone();
        String text;
        if ("gzip".equals(recorded.getHeader("Content-Encoding"))) {
            okio.Buffer plain = new okio.Buffer();
            try (okio.GzipSource gzip = new okio.GzipSource(raw)) {
                while (gzip.read(plain, 8192) != -1) {
                }
            } catch (java.io.IOException e) {
                throw new JSONException("bad gzip body: " + e.getMessage());
            }
            text = plain.readUtf8();
        } else {
            text = raw.readUtf8();
        }
        String type = recorded.getHeader("Content-Type");
        this.body = text.startsWith("{") && (type == null || type.contains("json"))
                ? new JSONObject(text) : new JSONObject();
    }

    /** A failure that the stand-in answers with this ret. */
    public static class Refused extends Exception {
        final int ret;

        public Refused(int ret, String message) {
            super(message);
            this.ret = ret;
        }
    }

    public String param(String key) {
        return body.optString(key, "");
    }

    /** The uid the request carries, in its body or else its header. */
    public String uid() {
        String uid = body.optString("uid", "");
        return uid.isEmpty() ? String.valueOf(recorded.getHeader("uid")) : uid;
    }

    /** The signed-in account whose uid and token the request carries. */
    public Account account() throws Refused {
        Account account = server.accounts.get(uid());
        if (account == null || account.token == null || !account.token.equals(param("token"))) {
            throw new Refused(RET_NOT_SIGNED_IN, "not signed in");
        }
        return account;
    }

    /** Digits made at random, as the real server sends in an SMS or a mail. */
    public static String randomDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    public static MockResponse ok(JSONObject data) throws JSONException {
        JSONObject reply = new JSONObject().put("ret", 0).put("errmsg", "");
        if (data != null) {
            reply.put("data", data);
        }
        return json(reply);
    }

    public static MockResponse error(int ret, String message) {
        try {
            return json(new JSONObject().put("ret", ret).put("errmsg", String.valueOf(message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MockResponse json(JSONObject reply) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString());
    }
}

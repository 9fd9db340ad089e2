/*
 * Wraps one JSON POST over OkHttp and turns its outcome into HttpCallback calls. Parameters are
 * gathered into a JSONObject at construction. execute, which must run first, stores the
 * dispatcher, adds the app's headers and enqueues the call with this object as OkHttp's callback.
 * onResponse accepts only HTTP 200 with a JSON body whose ret is 0; any other outcome, including
 * transport errors, ends in onFailure. The listener then runs on the given looper, or inline when
 * none was given, and the dispatcher's dispatch is called.
 */
package com.lemon.faceu.common.download;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest implements okhttp3.Callback {
    /**
     * Starts null and is set through setListener; while it is null no result is delivered, but the
     * dispatcher is still told.
     */
    HttpCallback listener = null;
    String url;
    SceneDispatcher.SceneListener manager;
    JSONObject params;
    Looper looper;
    /**
     * Holds the parsed server JSON for the listener. It is set on success and on any non-zero ret
     * other than 1004, so onFailure listeners can read the server's ret.
     */
    JSONObject response;
    okhttp3.Call call = null;

    /**
     * Entries with null values are left out. A JSONException from put ends the loop, so keys after
     * the failing one, in the map's iteration order, are dropped.
     */
    public HttpRequest(String url, Map<String, Object> data,
                       Looper callbackLooper) {
        this.url = url;
        params = new JSONObject();
        looper = callbackLooper;
        try {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                Object obj = data.get(key);
                if (obj != null) {
                    params.put(key, obj);
                }
            }
        } catch (JSONException e) {
            Logger.e("HttpScene", "copy data failed: " + e.getMessage());
        }
    }

    /**
     * The caller's JSONObject is kept as is, without copying.
     */
    public HttpRequest(String url, JSONObject params, Looper callbackLooper) {
        this.url = url;
        this.params = params;
        looper = callbackLooper;
    }

    public void setListener(HttpCallback listener) {
        this.listener = listener;
    }

    /**
     * The body is serialised here, not at construction. The uid header is an empty string when
     * there is no account (the core keeps an account whose uid is null then).
     */
    public void execute(okhttp3.OkHttpClient httpClient, SceneDispatcher.SceneListener manager) {
        this.manager = manager;
        okhttp3.RequestBody body = okhttp3.RequestBody.create(ContentTypes.JSON_MEDIA_TYPE, params
                .toString());
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .addHeader("Cache-Control", "no-cache")
                .addHeader("lan", DeviceInfo.getLanguage())
                .addHeader("pf", String.valueOf(AppContext.getInstance().getPlatform()))
                .addHeader("vr", String.valueOf(PathConfig.versionCode))
                .addHeader("sysvr", AppContext.getInstance().getSystemVersion())
                .addHeader("ch", PathConfig.CHANNEL)
                .addHeader(
                        "uid",
                        AppContext.getInstance().getAccount() == null ? "" : StringUtils.nullToEmpty(AppContext.getInstance()
                                .getAccount().getUid()))
                .addHeader("COMPRESSED", "1")
                .addHeader("did", DeviceInfo.getDeviceId())
                .addHeader("loc", DeviceInfo.getLocale())
                .post(body).build();

        // The call is kept so cancel can reach it; cancel before this point only logs.
        call = httpClient.newCall(request);
        call.enqueue(this);
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        } else {
            Logger.e("HttpScene", "want to cancel HttpScene, but mThisCall is null");
        }
    }

    public interface HttpCallback {

        public void onSuccess(HttpRequest scene, JSONObject response);

        public void onFailure(HttpRequest scene, JSONObject response);
    }

    /**
     * manager is set in execute, so this depends on execute having run. The listener receives the
     * stored response, not the exception. With a looper the listener call is only queued, so
     * dispatch can run before the listener does.
     */
    @Override
    public void onFailure(okhttp3.Call httpCall, IOException e) {
        if (listener != null) {
            runOnCallbackThread(new Runnable() {

                @Override
                public void run() {
                    listener.onFailure(HttpRequest.this, response);
                }
            });
        }
        manager.dispatch(this, listener);
    }

    @Override
    public void onResponse(okhttp3.Call httpCall, okhttp3.Response httpResponse)
            throws IOException {
        if (httpResponse == null) {
            Logger.e("HttpScene", "no response");
            onFailure(httpCall, null);
            return;
        }
        // Any status other than 200, such as 500, fails without reading the body.
        if (httpResponse.code() != HttpURLConnection.HTTP_OK) {
            Logger.e("HttpScene", "http status: " + httpResponse.code());
            httpResponse.close();
            onFailure(httpCall, null);
            return;
        }
        boolean success = false;
        try {
            String body = httpResponse.body().string();
            JSONObject respJson = new JSONObject(body);
            int ret = respJson.getInt("ret");
            String errMsg = respJson.optString("errmsg");
            Logger.i("HttpScene", "reqUrl: %s, ret: %d, errMsg: %s", url,
                    ret, errMsg);
            // Example: the body {"ret":2} leaves success false but keeps the JSON in response, so
            // the listener's onFailure can read ret 2. The body {"ret":1004} sends the offline
            // broadcast and stores nothing.
            if (ret != 0) {
                if (ret == 1004) {
                    // the server rejected this session: ask the app to go offline
                    Intent intent = new Intent();
                    intent.putExtra("mainactivity:kickoff", true);
                    intent.putExtra(
                            "mainactivity:kickoffreason",
                            1);
                    intent.setAction("com.lemon.faceu.action.force_offline");
                    AppContext.getInstance().getContext().sendBroadcast(intent);
                } else {
                    response = respJson;
                }
            } else {
                success = true;
                response = respJson;
            }
        } catch (JSONException e) {
            // A body that isn't JSON, or that lacks ret, ends here with success still false, so
            // control falls to onFailure below.
            Logger.e("HttpScene",
                    "JSONException while get response, " + e.getMessage());
        } catch (IOException e) {
            Logger.e("HttpScene",
                    "JSONException while get response, " + e.getMessage());
        } finally {
            // Closes the response on every path, including after a read or parse error.
            httpResponse.close();
        }
        if (success) {
            onSuccess();
        } else {
            onFailure(httpCall, null);
        }

    }

    void onSuccess() {
        if (listener != null) {
            runOnCallbackThread(new Runnable() {

                @Override
                public void run() {
                    listener.onSuccess(HttpRequest.this, response);
                }
            });
        }
        manager.dispatch(this, listener);
    }

    /**
     * Handler.post queues the runnable on the looper's thread; with no looper it runs on the
     * thread OkHttp used for its callback.
     */
    void runOnCallbackThread(Runnable runnable) {
        if (looper != null) {
            new Handler(looper).post(runnable);
        } else {
            runnable.run();

        }
    }
}

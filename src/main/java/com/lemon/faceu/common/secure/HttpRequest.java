/*
 * Sends one POST with a JSON body and turns the reply into a listener callback. The body comes
 * either from a caller's JSON object or from a copy of a parameter map. run adds language,
 * platform, version, system version and channel fields to it, sends the same values plus the
 * device id as headers, optionally gzips the body, and executes the call synchronously on the
 * calling thread. The reply's integer "ret" decides the outcome, and the parsed reply is kept in
 * the response field that the success and failure callbacks pass on. Callbacks go through the
 * given Looper when there is one, otherwise they run on the same thread.
 */
package com.lemon.faceu.common.secure;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.download.ContentTypes;
import com.lemon.faceu.common.download.GzipRequestBodyUtil;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one request and reports exactly one outcome per run: onSuccess, onFailure or onSslError.
 * Nothing is reported when no listener is set.
 */
public class HttpRequest implements Runnable {
    private static final String TAG = "SecureHttpScene";

    /**
     * Shared client, taken from the app's HTTP manager when the request is built.
     */
    OkHttpClient httpClient;

    /**
     * Parsed reply of the last run whose ret was anything but 1004; it stays null until then and
     * is what onSuccess and onFailure receive.
     */
    JSONObject response;

    /**
     * When non-null, run sends this object instead of params.
     */
    JSONObject jsonBody;

    Map<String, Object> params;
    String url;

    Looper looper;

    Listener listener;

    /**
     * Set only by the JSON constructor; the map constructor leaves it false.
     */
    boolean compress;

    /**
     * Copies the map but leaves out null-valued entries, so the body never carries them. The map
     * itself must not be null, because its keys are iterated.
     */
    public HttpRequest(String url, Map<String, Object> params, Looper looper) {
        this.httpClient = AppContext.getInstance().getHttpManager().getHttpClient();
        this.url = url;
        this.looper = looper;
        this.params = new HashMap<>();
        for(String key : params.keySet()) {
            Object value = params.get(key);
            if (value == null) {
                continue;
            }
            this.params.put(key, value);
        }
    }

    /**
     * params stays null here, so run takes its body from jsonBody.
     */
    public HttpRequest(String url, JSONObject jsonBody, Looper looper, boolean compress) {
        this.httpClient = AppContext.getInstance().getHttpManager().getHttpClient();
        this.url = url;
        this.looper = looper;
        this.jsonBody = jsonBody;
        this.compress = compress;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    @Override
    public void run() {
        Logger.i(TAG, "secure run, threadId: " + Thread.currentThread().getId());
        JSONObject object = new JSONObject();
        try {
            if (jsonBody != null) {
                // The caller's object is used directly, so the common fields below are put into
                // that object as well.
                object = jsonBody;
            } else {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    object.put(entry.getKey(), entry.getValue());
                }
            }

            // These puts run after the caller's fields and replace any field with the same key, so
            // a parameter named "lan" is sent with the device language instead.
            object.put("lan", DeviceInfo.getLanguage());
            object.put("pf", AppContext.getInstance().getPlatform());
            object.put("vr", String.valueOf(PathConfig.versionCode));
            object.put("sysvr", AppContext.getInstance().getSystemVersion());
            object.put("ch", PathConfig.CHANNEL);
        } catch (JSONException e) {
            Logger.e(TAG, "construct json failed", e);
            notifyFailed();
            return;
        }

        // The body is serialised first, so with compress set the gzip wrapper below encodes this
        // already-built JSON text.
        RequestBody reqBody = RequestBody.create(ContentTypes.JSON_MEDIA_TYPE, object.toString());

        Request request;
        // This local shadows the JSON response field, which is why the parsed reply is stored
        // through this.response.
        Response response;
        try {
            Request.Builder builder = new Request.Builder();
            if (compress) {
                builder.addHeader("Content-Encoding", "gzip");
                reqBody = GzipRequestBodyUtil.gzip(reqBody);
            }

            request = builder.url(this.url)
                    .addHeader("lan", DeviceInfo.getLanguage())
                    .addHeader("pf", String.valueOf(AppContext.getInstance().getPlatform()))
                    .addHeader("vr", String.valueOf(PathConfig.versionCode))
                    .addHeader("sysvr", AppContext.getInstance().getSystemVersion())
                    .addHeader("ch", PathConfig.CHANNEL)
                    .addHeader("did", DeviceInfo.getDeviceId())
                    .post(reqBody).build();

            // execute blocks until the reply arrives, so run must be called off the main thread,
            // where Android refuses network calls.
            response = httpClient.newCall(request).execute();
        } catch (SSLPeerUnverifiedException e) {
            notifySslFailed();
            return;
        } catch (Exception e) {
            Logger.e(TAG, "IOException on execute, " + e.getMessage());
            notifyFailed();
            return;
        }

        if (response == null) {
            Logger.e(TAG, "no response");
            notifyFailed();
        } else if (response.code() != 200) {
            Logger.e(TAG, "http status: " + response.code());
            notifyFailed();
        } else {
            boolean status = false;
            try {
                // A body that is not JSON, or lacks an integer "ret", throws here; the exception
                // is logged, status stays false and onFailure follows.
                String content = response.body().string();
                JSONObject res = new JSONObject(content);

                int ret = res.getInt("ret");
                String errMsg = res.optString("errmsg");
                Logger.i(TAG, "ret: %d, errMsg: %s", ret, errMsg);
                // ret 0 keeps the reply and succeeds. ret 1004 broadcasts the force-offline action
                // with kickoff extras and fails without storing the reply. Any other value stores
                // the reply and fails, so the listener can read its errmsg.
                if (ret == 0) {
                    this.response = res;
                    status = true;
                } else if (ret == 1004) {
                    Intent intent = new Intent();
                    intent.putExtra("mainactivity:kickoff", true);
                    intent.putExtra("mainactivity:kickoffreason", 1);
                    intent.setAction("com.lemon.faceu.action.force_offline");
                    AppContext.getInstance().getContext().sendBroadcast(intent);
                    status = false;
                } else {
                    this.response = res;
                }

            } catch (JSONException e) {
                Logger.e(TAG, "JSONException while get response, " + e.getMessage());
            } catch (IOException e) {
                Logger.e(TAG, "JSONException while get response, " + e.getMessage());
            }
            if (status) {
                onSuccess();
            } else {
                notifyFailed();
            }
        }
    }

    /**
     * With a Looper, the callback is posted to that thread and the listener is read only when it
     * runs, so it may be set after run starts. Without a Looper, it is called on the thread
     * running run.
     */
    void notifyFailed() {
        Logger.i(TAG, "onFailed");
        if (looper != null) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailure(HttpRequest.this, response);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailure(HttpRequest.this, response);
            }
        }
    }

    /**
     * Delivers the same way as notifyFailed, passing the reply stored for ret 0.
     */
    void onSuccess() {
        Logger.i(TAG, "onSuccess");
        if (looper != null) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSuccess(HttpRequest.this, response);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onSuccess(HttpRequest.this, response);
            }
        }
    }

    /**
     * Logs the same text as a failure but calls onSslError, which gets no reply object.
     */
    void notifySslFailed() {
        Logger.i(TAG, "onFailed");
        if (looper != null) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSslError(HttpRequest.this);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onSslError(HttpRequest.this);
            }
        }
    }

    /**
     * Each callback receives the request itself, so one listener can serve several requests;
     * resJson may be null on failure.
     */
    public interface Listener {
        void onSslError(HttpRequest scene);

        void onSuccess(HttpRequest scene, JSONObject resJson);

        void onFailure(HttpRequest scene, JSONObject resJson);
    }
}

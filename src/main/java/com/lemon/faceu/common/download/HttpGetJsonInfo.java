/*
 * Sends the signed-in account's uid, token and msgid to the messages endpoint and hands the raw
 * JSON reply to a listener without reading it. Callbacks are requested on the main looper. Success
 * forwards the whole response even when its "ret" field reports an error, and failure reports
 * false with null.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;

public class HttpGetJsonInfo implements HttpRequest.HttpCallback {
    JsonInfoListener listener = null;

    public HttpGetJsonInfo(JsonInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Credentials and msgid are read from the account each time start runs, not when the object is
     * built, so a later start picks up newer values.
     */
    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));
        HttpRequest httpRequest = new HttpRequest(ApiUrls.getMessagesUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(httpRequest, this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject response) {
        if (null != listener) {
            listener.onResult(true, response);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject response) {
        if (null != listener) {
            listener.onResult(false, null);
        }
    }

    public interface JsonInfoListener {
        void onResult(boolean bOk, JSONObject jsonObject);
    }
}

/*
 * Asks the server for an order's result by sequence number and reports it through
 * OrderQueryCallback. start posts uid, token and seq from the current account to the order query
 * URL and passes this object as the HTTP callback. Each response path, whether success, parse
 * error or HTTP failure, ends in one onResult call.
 */
package com.lemon.faceu.plugin.pay;

import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderQueryRequest implements HttpRequest.HttpCallback {

    OrderQueryCallback callback;
    String seq;

    public OrderQueryRequest(String seq, OrderQueryCallback callback) {
        this.seq = seq;
        this.callback = callback;
    }

    public void start() {
        Map<String, Object> reqContent = new HashMap<String, Object>();
        reqContent.put("uid", AppContext.getInstance().getAccount().getUid());
        reqContent.put("token", AppContext.getInstance().getAccount().getToken());
        reqContent.put("seq", seq);

        HttpRequest req = new HttpRequest(ApiUrls.orderQueryUrl, reqContent, null);
        AppContext.getInstance().getHttpManager().send(req, this);
    }

    @Override
    public void onSuccess(HttpRequest req, JSONObject jResult) {
        try {
            JSONObject content = jResult.getJSONObject("data");

            int result = content.getInt("result");
            int mengCount = content.getInt("meng_count");
            String extra = content.getString("ex");

            // Only a result of 0 counts as success; for example, result 2 with meng_count 5
            // reports false, 5 and the ex string.
            boolean success = (result == 0);
            callback.onResult(success, mengCount, extra);

        } catch (JSONException e) {
            // A missing or mistyped field lands here and is reported as failure with count 0 and a
            // null extra, the same values onFailure reports.
            Logger.e("HttpSceneOrderQuery", "parser error %s", e.getMessage());
            callback.onResult(false, 0, null);
        }
    }

    @Override
    public void onFailure(HttpRequest req, JSONObject jErrorInfo) {
        callback.onResult(false, 0, null);
    }

    public interface OrderQueryCallback {
        void onResult(boolean success, int mengCount, String extra);
    }
}

/*
 * Reports a status string for an order sequence number to the server, sending uid, token, seq and
 * status to the status URL. Both HTTP callbacks are empty, so the response is ignored and callers
 * learn nothing of the outcome.
 */
package com.lemon.faceu.plugin.pay;

import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderStatusRequest implements HttpRequest.HttpCallback {

    String seq;
    String status;

    /**
     * Both values are held until start puts them into the request map.
     */
    public OrderStatusRequest(String seq, String status) {
        this.seq = seq;
        this.status = status;
    }

    public void start() {
        Map<String, Object> reqContent = new HashMap<String, Object>();
        reqContent.put("uid", AppContext.getInstance().getAccount().getUid());
        reqContent.put("token", AppContext.getInstance().getAccount().getToken());
        reqContent.put("seq", seq);
        reqContent.put("status", status);

        HttpRequest req = new HttpRequest(ApiUrls.rcdStatusUrl, reqContent, null);
        AppContext.getInstance().getHttpManager().send(req, this);
    }

    @Override
    public void onSuccess(HttpRequest req, JSONObject jResult) {
    }

    @Override
    public void onFailure(HttpRequest req, JSONObject jErrorInfo) {
    }
}

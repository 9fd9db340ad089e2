/*
 * Sends one POST with the current account's uid and token to ApiUrls.strangerExitUrl and does
 * nothing with the reply. start builds and sends the request in a single call. Both callbacks are
 * empty, so the caller gets no signal of success or failure.
 */
package com.lemon.faceu.strangervoip;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;

public class CancelMatchRequest implements com.lemon.faceu.common.download.HttpRequest.HttpCallback {
    public void start() {
        com.lemon.faceu.common.download.HttpRequest httpRequest;

        Map<String, Object> postData = new HashMap<>();

        postData.put("uid", AppContext.getInstance().getAccount().getUid());
        postData.put("token", AppContext.getInstance().getAccount().getToken());

        // A null third argument is passed here, where MatchPayRequest and MatchRequest pass a
        // Looper.
        httpRequest = new com.lemon.faceu.common.download.HttpRequest(ApiUrls.strangerExitUrl, postData, null);


        AppContext.getInstance().getHttpManager().send(httpRequest, CancelMatchRequest.this);
    }

    @Override
    public void onSuccess(com.lemon.faceu.common.download.HttpRequest httpRequest, JSONObject result) {

    }

    @Override
    public void onFailure(com.lemon.faceu.common.download.HttpRequest httpRequest, JSONObject error) {

    }
}

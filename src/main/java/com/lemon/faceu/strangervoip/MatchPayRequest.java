/*
 * Posts a payment request for a match sequence to ApiUrls.strangerPbsUrl and reports the outcome
 * through PayListener, retrying on failure. Each start call counts an attempt and sends uid, token
 * and seq, passing the stored Looper to the request. onSuccess saves the returned values to
 * account settings and reports ret 0. onFailure reports the error code and may call start again.
 */
package com.lemon.faceu.strangervoip;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.sdk.utils.Logger;

public class MatchPayRequest implements HttpRequest.HttpCallback {
    String seq;
    /**
     * Counts sends. It is incremented at the top of start, so it is 1 during the first attempt.
     */
    int retryCount;
    Looper looper;

    PayListener listener;

    public MatchPayRequest(String seq, Looper looper, PayListener listener) {
        this.seq = seq;
        this.looper = looper;
        this.retryCount = 0;
        this.listener = listener;
    }

    public void start() {
        retryCount++;
        com.lemon.faceu.common.download.HttpRequest httpRequest;

        Map<String, Object> postData = new HashMap<>();

        postData.put("uid", AppContext.getInstance().getAccount().getUid());
        postData.put("token", AppContext.getInstance().getAccount().getToken());
        postData.put("seq", seq);

        httpRequest = new com.lemon.faceu.common.download.HttpRequest(ApiUrls.strangerPbsUrl, postData, looper);


        AppContext.getInstance().getHttpManager().send(httpRequest, MatchPayRequest.this);
    }

    @Override
    public void onSuccess(com.lemon.faceu.common.download.HttpRequest httpRequest, JSONObject result) {
        JSONObject matchData = result.optJSONObject("data");

        if (matchData != null) {
            long money = matchData.optLong("money");
            long coin = matchData.optLong("coin");

            // Coin goes under settings key 123 and money under 124, but only when data is present.
            // A success without a data object never reaches the listener.
            AppContext.getInstance().getAccount().getSettings().setLong(123, coin);
            AppContext.getInstance().getAccount().getSettings().setLong(124, money);

            if (listener != null) {
                listener.onPayResult(0, coin);
            }
        }
    }

    @Override
    public void onFailure(com.lemon.faceu.common.download.HttpRequest httpRequest, JSONObject error) {
        int ret = -1;
        if (error != null) {
            ret = error.optInt("ret", -1);
        }
        Logger.i("HttpSceneMatchPay", "onSceneFailed %d", ret);

        if (listener != null) {
            listener.onPayResult(ret, 0);
        }

        // Retries until three attempts have been made, unless ret is 5006. Trace: attempt 1 fails,
        // start runs (count 2); that fails, start runs (count 3); that fails and retrying stops.
        // The listener hears every failure, including the ones that are retried.
        if (ret != 5006 && retryCount < 3) {
            start(); // 重试
        }
    }

    public interface PayListener {
        void onPayResult(int ret, long balance);
    }
}

/*
 * Fetches WeChat Pay order parameters from the server for a given amount, returning the whole data
 * object rather than picking fields. start sends uid, token and money to the WeChat charge URL.
 * The HTTP callbacks turn the reply into onOrderInfoResult with either ret 0 and the data object,
 * or an error ret and null.
 */
package com.lemon.faceu.plugin.pay.weixin;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WxOrderInfoRequest implements HttpRequest.HttpCallback {
    public interface WxOrderInfoCallback {
        void onOrderInfoResult(int ret, JSONObject obj);
    }

    WxOrderInfoCallback callback;
    long money;

    public WxOrderInfoRequest(WxOrderInfoCallback cb, long monet) {
        callback = cb;
        money = monet;
    }

    public void start() {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("uid", AppContext.getInstance().getAccount().getUid());
        pairs.put("token", AppContext.getInstance().getAccount().getToken());
        pairs.put("money", money);

        HttpRequest request = new HttpRequest(ApiUrls.wxChargeUrl, pairs, null);
        AppContext.getInstance().getHttpManager().send(request, this);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        try {
            // Only the presence of data is checked here; its fields are read by the caller, so a
            // data object missing fields still arrives with ret 0.
            JSONObject data = jsonObject.getJSONObject("data");
            if (null != callback) {
                callback.onOrderInfoResult(0, data);
            }
        } catch (JSONException e) {
            Logger.i("HttpSceneGetAlipayOrderInfo", e.getMessage());
            if (null != callback) {
                callback.onOrderInfoResult(-1, null);
            }
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        if (null != callback) {
            if (jsonObject != null) {
                // A body without a numeric ret yields -1, as does a missing body.
                int ret = jsonObject.optInt("ret", -1);
                callback.onOrderInfoResult(ret, null);
            } else {
                callback.onOrderInfoResult(-1, null);
            }
        }
    }
}

/*
 * Fetches a signed Alipay order string from the server for a given amount and hands it back
 * through one callback method. start posts uid, token and money from the current account to the
 * charge URL. The HTTP manager then calls onSuccess or onFailure, and each turns the reply into
 * onOrderInfoResult, either with ret 0 plus seq and prestr, or with an error ret and nulls.
 */
package com.lemon.faceu.plugin.pay.alipay;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayOrderInfoRequest implements HttpRequest.HttpCallback {

    public interface AlipayOrderInfoCallback {
        void onOrderInfoResult(int ret, String prestr, String seq);
    }

    AlipayOrderInfoCallback callback;
    long money;

    public AlipayOrderInfoRequest(AlipayOrderInfoCallback cb, long monet) {
        callback = cb;
        money = monet;
    }

    public void start() {
        Map<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("uid", AppContext.getInstance().getAccount().getUid());
        pairs.put("token", AppContext.getInstance().getAccount().getToken());
        pairs.put("money", money);

        HttpRequest request = new HttpRequest(ApiUrls.aliChargeUrl, pairs, null);
        AppContext.getInstance().getHttpManager().send(request, this);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        try {
            // A reply missing data, seq or prestr throws JSONException and is reported as ret -1
            // with nulls, so non-null values only ever come with ret 0.
            JSONObject data = jsonObject.getJSONObject("data");
            String seq = data.getString("seq");
            String prestr = data.getString("prestr");
            if (null != callback) {
                callback.onOrderInfoResult(0, prestr, seq);
            }
        } catch (JSONException e) {
            Logger.i("HttpSceneGetAlipayOrderInfo", e.getMessage());
            if (null != callback) {
                callback.onOrderInfoResult(-1, null, null);
            }
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        if (null != callback) {
            if (jsonObject != null) {
                // optInt falls back to -1 when ret is absent or not a number, the same value used
                // when there is no body at all.
                int ret = jsonObject.optInt("ret", -1);
                callback.onOrderInfoResult(ret, null, null);
            } else {
                callback.onOrderInfoResult(-1, null, null);
            }
        }
    }
}

/*
 * Posts a typed text to the customer-service endpoint for the logged-in account and returns the
 * reply's data string, together with a time, through TimeCallback. start sends uid, token, type
 * and content through AppContext's HttpManager. onSuccess accepts only ret 0 with a data value
 * other than "0". A "0" data value, a missing field or a transport failure ends in onFailure,
 * which reports false with the local clock and empty content. A parsed non-zero ret is only
 * logged.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

public class GetServerTimeScene implements HttpRequest.HttpCallback {
    static final String TAG = GetServerTimeScene.class.getSimpleName();

    TimeCallback listener;
    /**
     * The default of 1 is always overwritten, since the only constructor sets type.
     */
    private int type = 1;
    private String content;

    public GetServerTimeScene(int type, String content, TimeCallback listener) {
        this.listener = listener;
        this.type = type;
        this.content = content;
    }

    public void start() {

        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        // type goes into the form as an Integer, not as a decimal string.
        params.put("type", type);
        params.put("content", content);

        HttpRequest request = new HttpRequest(ApiUrls.customerServiceUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(request, this);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        int ret = -1;
        String retContent;
        try {
            ret = jsonObject.getInt("ret");
            retContent = jsonObject.optString("errmsg");
            Logger.i(TAG, "ret:" + ret + "|errmsg:" + retContent);
            if (ret == 0) {
                // getString throws when data is absent, which lands in the catch and reports
                // false; a data value of "0" is treated as no result.
                String data = jsonObject.getString("data");
                if (data == null || data.equals("0")) {
                    onFailure(httpRequest, null);
                    return;
                }

                // Without a systime field the local clock is used instead, e.g.
                // {"ret":0,"data":"abc"} yields onTimeResult(true, now, "abc").
                String systime = jsonObject.optString("systime", String.valueOf(System.currentTimeMillis()));

                if (listener != null) {
                    listener.onTimeResult(true, Long.valueOf(systime), data);
                }
            }

        } catch (JSONException e) {
            Logger.e(TAG, "getInt failed, " + e.getMessage());
            onFailure(httpRequest, null);
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        if (listener != null) {
            // On failure the time passed is the local clock and the content is an empty string.
            listener.onTimeResult(false, System.currentTimeMillis(), "");
        }
    }

    public interface TimeCallback {
        void onTimeResult(boolean result, long serverTime, String content);
    }


}

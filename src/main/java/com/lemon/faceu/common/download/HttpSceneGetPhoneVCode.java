/*
 * Asks the server to send a verification code to a phone number, with the country code fixed, and
 * reports success plus an error code. "ret" 0 counts as success. A nonzero code or a JSON error
 * goes to onFailure together with the response, and that response's "ret" becomes the error code.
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

public class HttpSceneGetPhoneVCode implements HttpRequest.HttpCallback {
    String phone;
    PhoneVCodeListener listener = null;

    public HttpSceneGetPhoneVCode(String phone, PhoneVCodeListener listener) {
        this.phone = phone;
        this.listener = listener;
    }

    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());

        // 国家区号固定为 86
        params.put("councode", "86");
        params.put("phone", phone);

        HttpRequest httpRequset = new HttpRequest(ApiUrls.getNewPhoneCodeUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(httpRequset, this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject response) {
        try {
            int ret = response.getInt("ret");
            Logger.i("HttpSceneGetPhoneVCode", "ret:" + ret + "|errmsg:" + response.optString("errmsg"));

            if (0 == ret) {
                if (null != listener)
                    listener.onResult(true, ret);
            } else {
                onFailure(request, response);
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneGetPhoneVCode", "failed, " + e.getMessage());
            onFailure(request, response);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject response) {
        // -1 covers a null response, while a response without "ret" gives 0 because optInt
        // defaults to 0. For example, a reply with ret 20 leads to onResult(false, 20).
        int ret = -1;
        if (null != response)
            ret = response.optInt("ret");

        if (null != listener)
            listener.onResult(false, ret);
    }

    public interface PhoneVCodeListener {
        void onResult(boolean bOk, int errCode);
    }
}

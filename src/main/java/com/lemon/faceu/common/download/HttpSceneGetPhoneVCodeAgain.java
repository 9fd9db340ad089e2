/*
 * Asks the server to resend the phone verification code for the signed-in account, sending only
 * uid and token, and reports success plus an error code. "ret" 0 counts as success. Nonzero codes
 * and JSON errors reach onFailure together with the response.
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

public class HttpSceneGetPhoneVCodeAgain implements HttpRequest.HttpCallback {
    PhoneVCodeAgainListener listener = null;

    public HttpSceneGetPhoneVCodeAgain(PhoneVCodeAgainListener listener) {
        this.listener = listener;
    }

    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());

        HttpRequest httpRequset = new HttpRequest(ApiUrls.newPhoneCodeAgainUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(httpRequset, this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject response) {
        try {
            int ret = response.getInt("ret");
            Logger.i("HttpSceneGetPhoneVCodeAgain", "ret:" + ret + "|errmsg:" + response.optString("errmsg"));

            if (0 == ret) {
                if (null != listener)
                    listener.onResult(true, ret);
            } else {
                onFailure(request, response);
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneGetPhoneVCodeAgain", "failed, " + e.getMessage());
            onFailure(request, response);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject response) {
        int ret = -1;

        if (null != response) {
            try {
                // Uses getInt rather than optInt, so a response lacking "ret" keeps -1 instead of
                // 0. The error code is therefore -1 both for a null response and for a missing
                // field. For example, a reply with ret 5 gives onResult(false, 5).
                ret = response.getInt("ret");
            } catch (JSONException e) {
                Logger.e("HttpSceneGetPhoneVCodeAgain", "failed, " + e.getMessage());
            }
        }

        if (null != listener)
            listener.onResult(false, ret);
    }

    public interface PhoneVCodeAgainListener {
        void onResult(boolean bOk, int errCode);
    }
}

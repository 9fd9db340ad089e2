/*
 * Submits a phone number and the weiboInfo object for the current account to ApiUrls.applyMzUrl.
 * Only bare success or failure is reported, through BindAccountCallback. start builds the request
 * on the main looper and hands it to the HTTP manager with this object as callback; neither
 * handler reads the response.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpSceneBindAccount implements HttpRequest.HttpCallback {

    String phone;
    JSONObject weiboInfo;

    public interface BindAccountCallback {

        void onBindSuccess();

        void onBindFailure();
    }

    BindAccountCallback callback;

    public HttpSceneBindAccount(String phone, JSONObject weiboInfo, BindAccountCallback callback) {
        this.callback = callback;
        this.phone = phone;
        this.weiboInfo = weiboInfo;
    }

    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        // HttpRequest skips null values, so a null phone or weiboInfo is left out of the body;
        // otherwise weiboInfo goes in as a nested JSON object.
        params.put("phone", phone);
        params.put("weibo", weiboInfo);
        HttpRequest httpScene = new HttpRequest(ApiUrls.applyMzUrl, params,
                Looper.getMainLooper());
        AppContext.getInstance().getHttpManager()
                .send(httpScene, this);
    }

    @Override
    public void onSuccess(HttpRequest httpScene, JSONObject response) {
        if (callback != null) {
            callback.onBindSuccess();
        }
    }

    @Override
    public void onFailure(HttpRequest httpScene, JSONObject response) {
        if (callback != null) {
            callback.onBindFailure();
        }
    }
}

/*
 * Submits a theme, a datetime, a phone number and the weiboInfo object for the current account to
 * ApiUrls.applyXcUrl. Only bare success or failure is reported, through ThemeInviteCallback. start
 * builds the request on the main looper and hands it to the HTTP manager with this object as
 * callback.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpSceneThemeInvite implements HttpRequest.HttpCallback {

    String phone;
    String theme;
    String datetime;
    JSONObject weiboInfo;

    public interface ThemeInviteCallback {

        void onThemeSuccess();

        void onThemeFailure();
    }

    ThemeInviteCallback callback;

    public HttpSceneThemeInvite(String theme, String datetime, String phone, JSONObject weiboInfo,
                                ThemeInviteCallback callback) {
        this.callback = callback;
        this.theme = theme;
        this.datetime = datetime;
        this.phone = phone;
        this.weiboInfo = weiboInfo;
    }

    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("phone", phone);
        params.put("datetime", datetime);
        params.put("theme", theme);
        // HttpRequest's constructor drops null values, so the server sees a missing key rather
        // than a null; weiboInfo is nested as a JSON object.
        params.put("weibo", weiboInfo);
        HttpRequest httpScene = new HttpRequest(ApiUrls.applyXcUrl, params,
                Looper.getMainLooper());
        AppContext.getInstance().getHttpManager()
                .send(httpScene, this);
    }

    @Override
    public void onSuccess(HttpRequest httpScene, JSONObject response) {
        // Neither handler reads the response, so the server's ret is not passed on to the
        // callback.
        if (callback != null) {
            callback.onThemeSuccess();
        }
    }

    @Override
    public void onFailure(HttpRequest httpScene, JSONObject response) {
        if (callback != null) {
            callback.onThemeFailure();
        }
    }
}

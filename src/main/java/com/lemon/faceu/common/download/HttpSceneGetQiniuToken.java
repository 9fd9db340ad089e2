/*
 * Requests an upload token for the signed-in user and passes a file name, a token and an optional
 * url, read from the reply's "data" text, to the listener. Replies are requested on the main
 * looper. JSON errors and a "data" value of "0" go to onFailure, which reports false with three
 * nulls.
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

public class HttpSceneGetQiniuToken implements HttpRequest.HttpCallback {
    QiniuTokenListener listener = null;

    public HttpSceneGetQiniuToken(QiniuTokenListener listener) {
        this.listener = listener;
    }

    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());

        HttpRequest httpRequset = new HttpRequest(ApiUrls.figureUploadUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(httpRequset, this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject response) {
        try {
            int ret = response.getInt("ret");
            Logger.i("HttpSceneGetQiniuToken", "ret:" + ret + "|errmsg:" + response.optString("errmsg"));

            if (0 == ret) {
                String dataStr = response.getString("data");
                // A "data" value of "0" is treated as no token and reported as failure.
                if (null == dataStr || dataStr.equals("0")) {
                    onFailure(request, null);

                    return;
                }

                JSONObject dataJson = new JSONObject(dataStr);
                // Keys here are lower case, "filename" and "qiniutoken", and both are required.
                // "url" is optional and comes back as "" when absent.
                String filename = dataJson.getString("filename");
                String qiniuToken = dataJson.getString("qiniutoken");
                String url = dataJson.optString("url");

                if (null != listener) {
                    listener.onResult(true, filename, qiniuToken, url);
                }
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneGetQiniuToken", "getInt failed, " + e.getMessage());
            onFailure(request, null);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject response) {
        if (null != listener) {
            listener.onResult(false, null, null, null);
        }
    }

    public interface QiniuTokenListener {
        void onResult(boolean bOk, String fileName, String token, String url);
    }
}

/*
 * Requests an upload file name and token for a file prefix and passes them to a TokenCallback.
 * start sends the request through the app HTTP manager, built with the main looper, with this
 * object as callback. The reply then arrives at onSuccess or onFailure.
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

public class HttpSceneReqFileToken implements HttpRequest.HttpCallback {
    String filePrefix;
    TokenCallback callback;

    public HttpSceneReqFileToken(String filePrefix, TokenCallback callback) {
        this.filePrefix = filePrefix;
        this.callback = callback;
    }

    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("filepre", filePrefix);

        HttpRequest httpRequest = new HttpRequest(ApiUrls.selfDefUploadUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(httpRequest, this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject jsonObject) {
        String fileName;
        String qiniuToken;

        try {
            // Both fields must be present under a "data" object; if either is missing, the whole
            // result is a failure.
            JSONObject dataJson = jsonObject.getJSONObject("data");
            fileName = dataJson.getString("filename");
            qiniuToken = dataJson.getString("qiniutoken");
        } catch (JSONException exp) {
            Logger.e("HttpSceneReqFileToken", "parse data failed, " + exp.getMessage());
            // Routes parse errors through onFailure so the callback gets false with a null name
            // and token; the return keeps it from also getting true.
            onFailure(request, jsonObject);
            return;
        }

        if (null != callback) {
            callback.onResult(true, fileName, qiniuToken);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject jsonObject) {
        if (null != callback) {
            callback.onResult(false, null, null);
        }
    }

    public interface TokenCallback {
        void onResult(boolean bSucc, String fileName, String qiniuToken);
    }
}

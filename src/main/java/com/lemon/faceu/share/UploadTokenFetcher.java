/*
 * Fetches an upload target for a picture: the server returns a file name, an upload token and the
 * URL the picture will have, for the current account. start posts the account uid and token to the
 * picture share endpoint through the app's HTTP manager, and the reply arrives at onSuccess or
 * onFailure. Both paths end in one onTokenReady call, with all three values null on failure.
 */
package com.lemon.faceu.share;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpRequest;

public class UploadTokenFetcher implements HttpRequest.HttpCallback {
    Callback callback;

    public interface Callback {
        void onTokenReady(String filename, String token, String picUrl);
    }

    public UploadTokenFetcher(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());

        HttpRequest httpRequest = new HttpRequest(ApiUrls.picShareUrl, params, null);
        AppContext.getInstance().getHttpManager().send(httpRequest, this);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            String filename = data.getString("filename");
            String svrToken = data.getString("qiniutoken");
            String picUrl = data.getString("url");

            if (callback != null) {
                callback.onTokenReady(filename, svrToken, picUrl);
            }
        } catch (JSONException e) {
            // A malformed reply is reported the same way as a failed request, with three nulls.
            onFailure(httpRequest, null);
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        if (callback != null) {
            callback.onTokenReady(null, null, null);
        }
    }
}

/*
 * Asks the server for the values needed to upload and share a scene video, and passes them to a
 * Callback. start sends the signed-in account's uid and token to the video share endpoint through
 * the app's HTTP manager, and this object receives the reply. Success and failure both end in one
 * onSceneShareReady call.
 */
package com.lemon.faceu.share;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.sdk.utils.Logger;

public class SceneVideoShareFetcher implements HttpRequest.HttpCallback {

    public interface Callback {
        /**
         * The same method serves success and failure; on failure all four values are null, so
         * callers test for an empty filename.
         */
        void onSceneShareReady(String filename, String token, String picUrl, String shareUrlPrefix);
    }


    Callback callback;

    public SceneVideoShareFetcher(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());

        HttpRequest httpRequest = new HttpRequest(ApiUrls.videoShareUrl, params, null);
        AppContext.getInstance().getHttpManager().send(httpRequest, this);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            String filename = data.getString("filename");
            String svrToken = data.getString("qiniutoken");
            String picUrl = data.getString("url");
            String shareUrlPrefix = data.getString("shareurlpre");
            if (callback != null) {
                callback.onSceneShareReady(filename, svrToken, picUrl, shareUrlPrefix);
            }
        } catch (JSONException e) {
            // Any JSONException, such as an absent data object or field, goes to the failure path,
            // so the callback still fires once, with nulls.
            onFailure(httpRequest, null);
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        Logger.e("HttpSceneVideoShare", "onSceneFailed");
        if (callback != null) {
            callback.onSceneShareReady(null, null, null, null);
        }
    }
}

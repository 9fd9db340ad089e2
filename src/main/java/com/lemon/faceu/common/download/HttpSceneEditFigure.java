/*
 * Sends the user's new figure, with the account's uid and token, to the user-info endpoint and
 * reports the result to an optional callback. start builds the request with the main looper and
 * sends it through the app's HttpManager. A server ret of 0 counts as success. Any other ret, or a
 * response with no int ret, goes through onFailure.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the figure field of the current user. On success the callback gets back the same figure
 * string that was sent.
 */
public class HttpSceneEditFigure implements HttpRequest.HttpCallback {

    public interface EditFigureCallback {
        void onEditFigureResult(boolean result, String figure);
    }

    EditFigureCallback callback;
    String figure;

    public HttpSceneEditFigure(String figure, EditFigureCallback callback) {
        this.callback = callback;
        this.figure = figure;
    }

    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        // The uid and token are read when start runs, not when the object is built.
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("figure", figure);
        HttpRequest httpScene = new HttpRequest(ApiUrls.setUserInfoUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager()
                .send(httpScene, this);
    }


    @Override
    public void onSuccess(HttpRequest httpScene, JSONObject response) {

        try {
            int subRet = response.getInt("ret");
            // errmsg is optional and only logged; optString turns a missing one into an empty
            // string.
            String errMsg = response.optString("errmsg");
            Logger.i("HttpSceneEditSexInfo", "ret:" + subRet + "|errmsg:" + errMsg);
            if (subRet == 0) {
                // The callback may be null; the request still runs and its result is simply
                // dropped.
                if (callback != null) {
                    callback.onEditFigureResult(true, figure);
                }
            } else {
                // A nonzero ret ends as a plain failure without its code.
                onFailure(httpScene, null);
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneEditSexInfo", "getInt failed, " + e.getMessage());
            onFailure(httpScene, null);
        }

    }

    @Override
    public void onFailure(HttpRequest httpScene, JSONObject response) {
        if (callback != null) {
            // figure is null on every failure.
            callback.onEditFigureResult(false, null);
        }

    }

}

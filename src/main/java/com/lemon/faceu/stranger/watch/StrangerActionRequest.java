/*
 * Sends a like for one stranger. start posts the account's uid and token plus a uidlist array to
 * the like endpoint, and the HTTP outcome is reported to the callback together with the target
 * uid.
 */
package com.lemon.faceu.stranger.watch;

import android.os.Looper;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.lifecycle.AppContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StrangerActionRequest implements HttpRequest.HttpCallback  {

    String uid;
    StrangerActionCallback callback;

    public StrangerActionRequest(String uid, StrangerActionCallback callback) {
        this.uid = uid;
        this.callback = callback;
    }

    public void start() {
        JSONArray jsonArray = new JSONArray();
        // uidlist is sent as a JSON array, here holding just the one target uid.
        jsonArray.put(uid);

        Map<String, Object> globalParams = new HashMap<>();
        globalParams.put("uid", AppContext.getInstance().getAccount().getUid());
        globalParams.put("token", AppContext.getInstance().getAccount().getToken());
        globalParams.put("uidlist", jsonArray);

        // The main looper is handed to this request, while StrangerListRequest passes null.
        HttpRequest request = new HttpRequest(ApiUrls.likeUrl, globalParams, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(request, this);
    }

    public interface StrangerActionCallback {
        void onResult(String uid, boolean succeed);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        // The response body is not inspected; reaching onSuccess alone counts as success.
        callback.onResult(uid, true);
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        callback.onResult(uid, false);
    }
}

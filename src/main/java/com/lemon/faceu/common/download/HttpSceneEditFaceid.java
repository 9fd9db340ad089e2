/*
 * Changes the current user's faceid on the server and reports the outcome, with a result code,
 * through EditFaceidCallback. start posts uid, token, faceid and msgid via the HTTP manager on the
 * main looper. onSuccess passes 0 for ret 0 and the server's ret otherwise; onFailure passes
 * whatever ret it can find.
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

public class HttpSceneEditFaceid implements HttpRequest.HttpCallback {

    public interface EditFaceidCallback {
        void onEditResult(boolean result, int repCode);
    }

    EditFaceidCallback callback;
    String faceId;

    public HttpSceneEditFaceid(String faceId, EditFaceidCallback callback) {
        this.callback = callback;
        this.faceId = faceId;
    }

    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("faceid", faceId);
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));
        HttpRequest httpScene = new HttpRequest(ApiUrls.updateFaceIdUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager()
                .send(httpScene, this);
    }


    @Override
    public void onSuccess(HttpRequest httpScene, JSONObject response) {

        try {
            // A missing ret goes to onFailure with null, which reports code -1.
            int subRet = response.getInt("ret");
            Logger.i("HttpSceneEditFaceid", "onSceneSuccess, ret:" + subRet + ",errmsg:" + response.optString("errmsg"));
            if (subRet == 0) {
                if (callback != null) {
                    callback.onEditResult(true, 0);
                }
            } else {
                if (callback != null) {
                    callback.onEditResult(false, subRet);
                }
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneEditFaceid", "failed, " + e.getMessage());
            onFailure(httpScene, null);
        }
    }

    @Override
    public void onFailure(HttpRequest httpScene, JSONObject response) {
        // -1 means no JSON reached this method, while optInt yields 0 when the JSON lacks ret, so
        // a failure can carry code 0. Example: the server answers {"ret":7}, HttpRequest hands
        // that JSON here, and the callback gets false, 7.
        int subRet = -1;
        if (response != null) {
            subRet = response.optInt("ret");
        }
        Logger.i("HttpSceneEditFaceid", "onSceneFailed, ret:" + subRet);
        if (callback != null) {
            callback.onEditResult(false, subRet);
        }

    }

}

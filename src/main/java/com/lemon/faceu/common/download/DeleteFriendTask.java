/*
 * Asks the server to remove one friend and reports the result through DeleteFriendCallback
 * together with the friend's uid. start posts uid, token, msgid and fuid via the HTTP manager on
 * the main looper. onSuccess accepts only ret 0 and sends everything else through onFailure.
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

public class DeleteFriendTask implements HttpRequest.HttpCallback {

    public interface DeleteFriendCallback {
        void onDeleteResult(boolean result, String fuid);
    }

    DeleteFriendCallback callback;
    String friendUid;

    public DeleteFriendTask(String friendUid, DeleteFriendCallback callback) {
        this.callback = callback;
        this.friendUid = friendUid;
    }

    /**
     * Account fields are read when start runs, not in the constructor.
     */
    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));
        params.put("fuid", friendUid);
        HttpRequest httpScene = new HttpRequest(ApiUrls.deleteFriendUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager()
                .send(httpScene, this);
    }


    @Override
    public void onSuccess(HttpRequest httpScene, JSONObject response) {

        try {
            // A missing ret and any non-zero ret both end in onFailure, so the callback gets false
            // with the same uid.
            int subRet = response.getInt("ret");
            String errMsg = response.optString("errmsg");
            Logger.i("HttpSceneDeleteFriend", "ret:" + subRet + "|errmsg:" + errMsg);
            if (subRet == 0) {
                callback.onDeleteResult(true, friendUid);
            } else {
                onFailure(httpScene, null);
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneDeleteFriend", "getInt failed, " + e.getMessage());
            onFailure(httpScene, null);
        }
    }

    @Override
    public void onFailure(HttpRequest httpScene, JSONObject response) {
        // The response argument is ignored, so network and server failures are reported the same
        // way.
        if (callback != null) {
            callback.onDeleteResult(false, friendUid);
        }
    }

}

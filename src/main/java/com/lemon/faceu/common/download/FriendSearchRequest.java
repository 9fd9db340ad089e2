/*
 * Sends a friend application for the logged-in account and reports the result through
 * FriendSearchCallback. start reads uid, token and msgid from AppContext's account, adds the
 * target uid, source type and message, and sends the request through AppContext's HttpManager with
 * this object as callback. onSuccess reports true only for ret 0. A reply without an integer ret,
 * or a transport failure, reports false through onFailure, while a parsed non-zero ret reports
 * nothing.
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

public class FriendSearchRequest implements HttpRequest.HttpCallback {
    String friendUid;
    int srcType;
    String msg;
    FriendSearchRequest.FriendSearchCallback listener;

    public FriendSearchRequest(String friendUid, int srcType, String msg, FriendSearchCallback listener) {
        this.listener = listener;
        this.friendUid = friendUid;
        this.srcType = srcType;
        this.msg = msg;
    }

    public void start() {

        // The account's msgid is sent as its decimal string; level is fixed to "0" and mark to
        // empty.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));
        params.put("fuid", friendUid);
        params.put("srctype", String.valueOf(srcType));
        params.put("msg", msg);
        params.put("level", "0");
        params.put("mark", "");

        HttpRequest request = new HttpRequest(ApiUrls.applyFriendUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(request, this);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        int ret = -1;
        try {
            ret = jsonObject.getInt("ret");
            Logger.i("HttpSceneRequestAddFriend", "ret:" + ret + "|errmsg:" + jsonObject.optString("errmsg"));
            // Any ret other than 0 is only logged; the listener is not called in that case.
            if (ret == 0) {
                listener.onFriendAdded(friendUid, true);
            }

        } catch (JSONException e) {
            Logger.e("HttpSceneRequestAddFriend", "getInt failed, " + e.getMessage());
            // A reply without ret is routed to onFailure with no body, which reports false.
            onFailure(httpRequest, null);
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        if (listener != null) {
            listener.onFriendAdded(friendUid, false);
        }
    }

    public interface FriendSearchCallback {
        void onFriendAdded(String uid, boolean result);
    }
}

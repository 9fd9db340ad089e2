/*
 * Sets the current user's nickname on the server from friendInfo's nickname and, once the server
 * confirms, stores it on the local account. start posts uid, token, msgid and nickname through the
 * HTTP manager on the main looper, and cancel hands this callback to the manager's remove.
 * onSuccess requires ret 0; a non-zero ret or a parse error goes to onFailure, which reports
 * false.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpSceneEditNickName implements HttpRequest.HttpCallback {

    public interface EditNickNameCallback {
        void onEditNickNameResult(boolean result);
    }

    EditNickNameCallback callback;
    ContactsInfo friendInfo;

    public HttpSceneEditNickName(ContactsInfo friendInfo, EditNickNameCallback callback) {
        this.callback = callback;
        this.friendInfo = friendInfo;
    }

    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));
        // The nickname is read from friendInfo when start runs and copied into the request, so
        // changes to friendInfo after start are not sent.
        params.put("nickname", friendInfo.getNickname());
        HttpRequest httpScene = new HttpRequest(ApiUrls.setUserInfoUrl, params, Looper.getMainLooper());
         AppContext.getInstance().getHttpManager()
                .send(httpScene, this);
    }

    public void cancel() {
         AppContext.getInstance().getHttpManager()
                .remove(this);
    }

    @Override
    public void onSuccess(HttpRequest httpScene, JSONObject response) {

        try {
            int subRet = response.getInt("ret");
            String errMsg = response.optString("errmsg");
            Logger.i("HttpSceneEditNickNameInfo", "ret:" + subRet + "|errmsg:" + errMsg);
            if (subRet == 0) {
                if (callback != null) {
                    // The account is updated before the callback runs, so the callback already
                    // sees the new nickname.
                    AppContext.getInstance().getAccount().setNickname(friendInfo.getNickname());
                    callback.onEditNickNameResult(true);
                }
            } else {
                onFailure(httpScene, null);
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneEditNickNameInfo", "getInt failed, " + e.getMessage());
            onFailure(httpScene, null);
        }

    }

    @Override
    public void onFailure(HttpRequest httpScene, JSONObject response) {
        // The response argument is not read, so every failure gives the same false.
        if (callback != null) {
            callback.onEditNickNameResult(false);
        }

    }

}

/*
 * Fetches one user's profile (fuid) and parses the reply's "data" text into a ContactsInfo,
 * wrapped in a PayloadHolder whose position comes from the "if" field. The request passes itself
 * to the listener, so one listener serving several lookups can match results through getUid.
 * getDataJson then exposes the reply stored on success. After a reply is handled, the request
 * removes itself from the HTTP manager.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import com.lemon.faceu.common.config.ApiUrls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.PayloadHolder;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

/**
 * Asks userinfo for one user's profile and parses it.
 */
public class HttpSceneGetPersonalInfo implements HttpRequest.HttpCallback {
    /**
     * Set only on success, and to the whole response object rather than the parsed "data" object,
     * because onSuccess declares a local variable of the same name.
     */
    JSONObject dataJson;
    PersonalInfoListener listener;
    String uid;

    public HttpSceneGetPersonalInfo(String uid, PersonalInfoListener listener) {
        this.listener = listener;
        this.uid = uid;
    }

    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        // The account's own uid goes in "uid", and the profile being asked for goes in "fuid".
        params.put("fuid", uid);
        AppContext.getInstance().getHttpManager().send(new HttpRequest(ApiUrls.userInfoUrl, params, Looper.getMainLooper()), this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject response) {
        try {
            PayloadHolder payload = new PayloadHolder();
            ContactsInfo info = new ContactsInfo();
            JSONObject dataJson = new JSONObject(response.getString("data"));

            info.setUid(dataJson.getString("uid"));
            info.setNickname(dataJson.getString("nickname"));
            info.setFaceId(dataJson.getString("faceid"));
            // Scores arrive as strings; a non-numeric value throws NumberFormatException, which
            // the catch below reports as a failed result.
            info.setSendScore(Integer.parseInt(dataJson.getString("sendscore")));
            info.setRecvScore(Integer.parseInt(dataJson.getString("revscore")));
            info.setAvatarUrl(dataJson.optString("figure"));
            // sex is optional; optInt gives 0 when it is absent.
            info.setSex(dataJson.optInt("sex"));

            String str_bestfriend = dataJson.getString("bestfrd");
            Logger.i("HttpSceneGetPersonalInfo", "str_bestfriend:%s", str_bestfriend);
            if (StringUtils.isEmpty(str_bestfriend)) {
                info.setBestFriend("");
            } else {
                info.setBestFriend(str_bestfriend);
            }

            payload.setItem(info);
            // "if" is required; getInt throws when it is missing, which fails the whole parse.
            payload.setPosition(dataJson.getInt("if"));
            this.dataJson = response;

            listener.onResult(this, true, payload);
            Logger.i("HttpSceneGetPersonalInfo", "get_personal_info_success");
        } catch (JSONException | NumberFormatException e) {
            Logger.e("HttpSceneGetPersonalInfo", "getInt failed, " + e.getMessage());

            if (null != listener)
                listener.onResult(this, false, null);
        }

        // Reached after both the success path and the parse-failure path, so the request is
        // dropped from the manager either way.
        AppContext.getInstance().getHttpManager().remove(this);
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject response) {
        if (null != listener) {
            listener.onResult(this, false, null);
            // On this path, removal happens only when a listener is set.
            AppContext.getInstance().getHttpManager().remove(this);
        }
    }

    public String getUid() {
        return uid;
    }

    public JSONObject getDataJson() {
        return dataJson;
    }

    public interface PersonalInfoListener {
        void onResult(HttpSceneGetPersonalInfo scene, boolean bOk, PayloadHolder content);
    }
}

/*
 * Requests the contact list with uid, token and msgid, then builds one ContactsInfo per element of
 * the array held in the reply's "data" text. A missing required field or malformed JSON abandons
 * the whole list, and the listener then receives null. That is the same value it gets for a
 * transport failure or an empty "data" string. Callbacks are requested on the main looper.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

/**
 * Asks for the account's contact list (its friends and itself) and parses it for the listener.
 */
public class HttpSceneGetContacts implements HttpRequest.HttpCallback {
    ContactsListener listener = null;

    public HttpSceneGetContacts(ContactsListener listener) {
        this.listener = listener;
    }

    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));
        HttpRequest httpRequest = new HttpRequest(ApiUrls.friendListUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(httpRequest, this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject response) {
        try {
            String resultStr = "";

            // getString throws if "data" is absent, and the catch below turns that into a null
            // result.
            resultStr = response.getString("data");

            List<ContactsInfo> contactsList;
            // An empty "data" gives null rather than an empty list, so listeners cannot tell it
            // apart from a failure.
            if (StringUtils.isEmpty(resultStr)) {
                contactsList = null;
            } else {
                contactsList = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(resultStr);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject item = jsonArray.getJSONObject(i);

                    ContactsInfo info = new ContactsInfo();
                    // Every key read with getString or getInt is required: uid, faceid, nickname,
                    // mark, level, sendscore, revscore and sex.
                    info.setUid(item.getString("uid"));
                    info.setFaceId(item.getString("faceid"));
                    info.setNickname(item.getString("nickname"));
                    info.setRemarkName(item.getString("mark"));
                    info.setLevel(item.getInt("level"));
                    info.setSendScore(item.getInt("sendscore"));
                    info.setRecvScore(item.getInt("revscore"));
                    // "figure" is optional, and optString yields "" when it is missing.
                    info.setAvatarUrl(item.optString("figure"));
                    info.setSex(item.getInt("sex"));
                    contactsList.add(info);
                }
            }

            if (listener != null) {
                listener.onContacts(contactsList);
            }
        } catch (Exception e) {
            Logger.e("HttpSceneGetContacts", "HttpSceneGetContacts failed: " + e.toString());
            if (null != listener)
                listener.onContacts(null);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject response) {
        if (null != listener)
            listener.onContacts(null);
    }

    public interface ContactsListener {
        void onContacts(List<ContactsInfo> contactsList);
    }
}

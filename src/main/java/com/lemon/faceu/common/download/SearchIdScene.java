/*
 * Searches users by keyword for the logged-in account and hands one parsed result to
 * SearchIdCallback. start sends the account's uid, token and msgid with the keyword through
 * AppContext's HttpManager. For ret 0, onSuccess parses the data string as a JSON array of user
 * objects and wraps each one in a ContactsInfo inside a PayloadHolder. It then reports the holder
 * built last. Other ret values, a "0" data value and any parse error go to onFailure with no body,
 * which reports false; a failure body carrying ret 1107 reports true with no holder.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.PayloadHolder;
import com.lemon.faceu.sdk.utils.Logger;

@NBSInstrumented
public class SearchIdScene implements HttpRequest.HttpCallback {
    String keyword;
    SearchIdCallback listener;

    /**
     * kwork is kept as keyword and sent under the key kword.
     */
    public SearchIdScene(String kwork, SearchIdCallback listener) {
        this.listener = listener;
        this.keyword = kwork;
    }

    public void start() {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));
        params.put("kword", keyword);

        HttpRequest request = new HttpRequest(ApiUrls.searchUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(request, this);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        try {
            int ret = jsonObject.getInt("ret");
            Logger.i("HttpSceneSearchId", "ret:" + ret + "|errmsg:" + jsonObject.optString("errmsg"));

            if (ret == 0) {
                // A data value of "0" counts as no result and reports false; a missing data field
                // throws and reports false through the catch.
                String szData = jsonObject.getString("data");
                if (szData == null || szData.equals("0")) {
                    onFailure(httpRequest, null);
                    return;
                }

                Logger.i("HttpSceneSearchId", "data:%s", szData);

                // The data field carries the array as a string, so it is parsed again here.
                JSONArray jsonArr = NBSJSONArrayInstrumentation.init(szData);

                // Stays null for an empty array, so data "[]" reports onSearchResult(true, null).
                PayloadHolder payloadHolder = null;

                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonItem = jsonArr.getJSONObject(i);
                    Logger.i("HttpSceneSearchId", "json_user:%s", NBSJSONObjectInstrumentation.toString(jsonItem));

                    // A new holder per element replaces the previous one, so with three users only
                    // the third reaches the listener.
                    payloadHolder = new PayloadHolder();

                    ContactsInfo contactsInfo = new ContactsInfo();
                    // uid, nickname and faceid are required; an element missing any of them
                    // throws, and the whole search reports false even if earlier elements parsed.
                    contactsInfo.setUid(jsonItem.getString("uid"));
                    contactsInfo.setNickname(jsonItem.getString("nickname"));
                    contactsInfo.setFaceId(jsonItem.getString("faceid"));
                    payloadHolder.setItem(contactsInfo);

                    // The holder's position comes from the element's integer field named if.
                    payloadHolder.setPosition(jsonItem.getInt("if"));
                }

                listener.onSearchResult(true, payloadHolder);
            } else {
                // A non-zero ret passes no body, so onFailure sees -1 and reports false rather
                // than taking the 1107 case.
                onFailure(httpRequest, null);
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneSearchId", "getInt failed, " + e.getMessage());
            onFailure(httpRequest, null);
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        Logger.i("HttpSceneSearchId", "onSceneFailed");

        int ret = -1;

        if (jsonObject != null) {
            try {
                ret = jsonObject.getInt("ret");
            } catch (JSONException e) {
                Logger.e("HttpSceneSearchId", "get ret code failed, " + e.getMessage());
            }
        }

        if (listener != null) {
            // ret 1107 counts as a completed search that found nothing; it can only come from a
            // body handed in by the caller of onFailure, because this class's own calls pass null.
            if (ret == 1107) {
                listener.onSearchResult(true, null);
            } else {
                listener.onSearchResult(false, null);
            }
        }
    }

    public interface SearchIdCallback {
        void onSearchResult(boolean result, PayloadHolder holder);
    }
}

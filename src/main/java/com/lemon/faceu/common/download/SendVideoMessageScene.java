/*
 * Sends one recorded video as a chat message to a list of friends and reports per-friend results
 * through BatchSender.BatchSendListener2. start builds the form, with the friend uids as a JSON
 * array, and hands the request to AppContext's SceneQueue under the name video_chat, so it runs
 * after requests queued earlier. Neither the request nor the queue item has a looper, so the
 * callbacks run on whichever thread delivers the response. parseResult handles the reply on
 * success and also on a failure whose body has ret 4010. Any other failure reports false with
 * every friend marked (0, 0).
 */
package com.lemon.faceu.common.download;

import android.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.messaging.BatchSender;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

public class SendVideoMessageScene implements HttpRequest.HttpCallback {
    String videoUrl;
    String photoFile;
    String filterId;
    long videoTime;
    List<String> friendUids;
    BatchSender.BatchSendListener2 callback;

    public SendVideoMessageScene(String videoUrl, String photoFile, String filter, long videoTm,
                                 List<String> uids, BatchSender.BatchSendListener2 callback) {
        this.videoUrl = videoUrl;
        this.photoFile = photoFile;
        this.filterId = filter;
        videoTime = videoTm;
        friendUids = uids;
        this.callback = callback;
    }

    public void start() {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("vfile", videoUrl);
        // pfile and filterid go out as empty strings when null; vfile is sent as given.
        params.put("pfile", StringUtils.nullToEmpty(photoFile));
        params.put("filterid", StringUtils.nullToEmpty(filterId));
        params.put("videotime", String.valueOf(videoTime));
        // frdlist keeps the order of friendUids, duplicates included.
        JSONArray frdlist = new JSONArray();
        for (int i = 0; i < friendUids.size(); i++) {
            frdlist.put(friendUids.get(i));
        }
        params.put("frdlist", frdlist);

        HttpRequest request = new HttpRequest(ApiUrls.videoChatSingleUrl, params, null);
        AppContext.getInstance().getSceneQueue().enqueue(request, "video_chat", this, null);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        try {
            parseResult(jsonObject);
        } catch (JSONException e) {
            Logger.e("HttpSceneSendVideoMessage", "parse data failed, " + e.getMessage());
            // A parse error reports failure with no body, so every friend is marked failed even if
            // part of the data was read; the success callback has not run, since parseResult calls
            // it last.
            onFailure(httpRequest, null);
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        try {
            // ret 4010 counts as a result, and parseResult then reports true with its own chat ids
            // and failed users.
            if (jsonObject != null && jsonObject.getInt("ret") == 4010) {
                // ret 4010 still carries a result body to parse
                parseResult(jsonObject);
                return;
            }
        } catch (JSONException e) {
            // Also reached when parsing the 4010 body throws, so that case falls through to the
            // all-failed report below.
            Logger.e("HttpSceneSendVideoMessage", "parse data failed");
        }
        Logger.e("HttpSceneSendVideoMessage", "video send failed, videoUrl: %s", videoUrl);
        if (callback != null) {
            Map<String, Pair<Integer, Long>> map = new HashMap<>();
            // Each friend maps to (code 0, chatid 0) and duplicate uids collapse to one entry; the
            // chat time passed is 0 and the id map is null.
            for (String friendUid : friendUids) {
                map.put(friendUid, new Pair<Integer, Long>(0, 0l));
            }

            callback.onSendResult(false, 0l, null, map);
        }
    }

    void parseResult(JSONObject jsonObject) throws JSONException {
        // data must be an object; chattime defaults to 0, and both lists may be absent, which
        // leaves their maps empty.
        JSONObject data = jsonObject.getJSONObject("data");
        Map<String, Long> chatIdMap = new HashMap<>();
        Map<String, Pair<Integer, Long>> failMap = new HashMap<>();
        long chatTime = data.optLong("chattime");
        JSONArray chatIdList = data.optJSONArray("chatid");
        // Example: chatid [{"uid":"a","chatid":5,"chatvr":"4"}] gives chatIdMap {a=5} and sets a's
        // chat version to 4 in the contact storage; a repeated uid keeps the later id.
        for (int i = 0; null != chatIdList && i < chatIdList.length(); ++i) {
            JSONObject jsonItem = chatIdList.getJSONObject(i);
            String uid = jsonItem.getString("uid");
            chatIdMap.put(uid, jsonItem.getLong("chatid")); // 添加到chatIdMap
            // chatvr is read as a string and converted with StringUtils.parseInt; only the value 4
            // is written to the contact storage.
            int chatvr = StringUtils.parseInt(jsonItem.optString("chatvr"));
            if (chatvr == 4) {
                AppContext.getInstance().getAccount().getContactStorage().updateChatVersion(uid, chatvr);
            }
        }

        JSONArray failList = data.optJSONArray("failuser");
        for (int i = 0; null != failList && i < failList.length(); ++i) {
            JSONObject jsonItem = failList.getJSONObject(i);
            // Example: failuser [{"uid":"b","code":2,"chatid":6}] gives failMap {b=(2, 6)}; uid,
            // code and chatid are required in each entry.
            failMap.put(jsonItem.getString("uid"),
                    new Pair<>(jsonItem.getInt("code"), jsonItem.getLong("chatid")));
        }

        if (callback != null) {
            callback.onSendResult(true, chatTime, chatIdMap, failMap);
        }
    }
}

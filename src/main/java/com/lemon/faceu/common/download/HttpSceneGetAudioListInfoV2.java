/*
 * Fetches one page of audio entries of a given type from the music endpoint and turns the
 * "data.music" array into AudioInfo objects for the listener. Each item takes its id, name and url
 * from the entry and its type name from the category given to the constructor. The list is empty
 * when the array is empty, and null on any failure. Parsing is skipped entirely when no listener
 * is set.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.database.AudioInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

public class HttpSceneGetAudioListInfoV2 implements HttpRequest.HttpCallback {
    String uid;
    String categoryName;
    int type;
    int page;
    AudioListListener listener = null;

    public HttpSceneGetAudioListInfoV2(String uid, String categoryName, int type, int page, AudioListListener listener) {
        this.listener = listener;
        this.uid = uid;
        this.categoryName = categoryName;
        this.type = type;
        this.page = page;
    }

    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        // type and page go into the params map as boxed ints, not strings.
        params.put("type", type);
        params.put("page", page);

        HttpRequest httpRequset = new HttpRequest(ApiUrls.musicV2Url, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(httpRequset, this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject response) {
        try {
            // With no listener nothing is parsed, yet success is still logged.
            if (null != listener) {
                JSONArray audioListArray = response.getJSONObject("data").getJSONArray("music");
                List<AudioInfo> audioList = new ArrayList<>();
                // An empty array yields an empty, non-null list, which callers can tell apart from
                // the null sent on failure.
                if (0 == audioListArray.length()) {
                    listener.onAudioList(audioList);
                } else {
                    for (int i = 0; i < audioListArray.length(); ++i) {
                        JSONObject audioInfo = audioListArray.getJSONObject(i);
                        AudioInfo item = new AudioInfo();
                        // Keys "i", "n" and "f" are read with getString, so a missing one throws
                        // and ends the loop.
                        item.setId(StringUtils.parseInt(audioInfo.getString("i")));
                        item.setName(audioInfo.getString("n"));
                        item.setUrl(audioInfo.getString("f"));
                        // Items are tagged with the constructor's categoryName, not with a value
                        // from the reply.
                        item.setTypeName(categoryName);
                        // New items start unused and with no local path.
                        item.setUsed(0);
                        item.setPath("");
                        audioList.add(item);
                    }
                    listener.onAudioList(audioList);
                }
            }
            Logger.i("HttpSceneGetAudioListInfoV2", "get audio list success");
        } catch (JSONException e) {
            Logger.e("HttpSceneGetAudioListInfoV2", "failed, " + e.getMessage());
            // A JSONException part-way through drops the items already built; the listener gets
            // null from onFailure, not a partial list.
            onFailure(request, response);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject response) {
        Logger.i("HttpSceneGetAudioListInfoV2", "get audio info failed");

        if (null != listener)
            listener.onAudioList(null);
    }

    public interface AudioListListener {
        void onAudioList(List<AudioInfo> audioList);
    }
}

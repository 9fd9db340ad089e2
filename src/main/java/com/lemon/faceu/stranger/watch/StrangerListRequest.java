/*
 * Loads one page of nearby strangers for a position and a sex filter and reports the result to a
 * StrangerListCallback. onSuccess builds Stranger objects from the response, joining file names to
 * URL prefixes sent alongside them. filterDuplicates then drops people already shown, using a
 * per-user stranger.dat history of at most 500 keys that it reads and rewrites on each non-empty
 * page. Parse errors are routed to onFailure, so the listener hears onError for them.
 */
package com.lemon.faceu.stranger.watch;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrangerListRequest implements HttpRequest.HttpCallback {

    int seeSex;
    double latitude, longitude;
    int page;
    StrangerListCallback listener;

    public StrangerListRequest(int seeSex, double latitude, double longitude, int page, StrangerListCallback listener) {
        this.seeSex = seeSex;
        this.latitude = latitude;
        this.longitude = longitude;
        this.page = page;
        this.listener = listener;
    }

    public void start() {
        Map<String, Object> globalParams = new HashMap<>();
        globalParams.put("uid", AppContext.getInstance().getAccount().getUid());
        globalParams.put("token", AppContext.getInstance().getAccount().getToken());
        // All values, including the numbers, are sent as strings.
        globalParams.put("lat", String.valueOf(latitude));
        globalParams.put("lng", String.valueOf(longitude));
        globalParams.put("page", String.valueOf(page));
        globalParams.put("seesex", String.valueOf(seeSex));

        HttpRequest request = new HttpRequest(ApiUrls.strangersUrl, globalParams, null);
        AppContext.getInstance().getHttpManager().send(request, this);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        try {
            List<Stranger> items = new ArrayList<>();
            JSONObject dataObj = jsonObject.getJSONObject("data");
            String picUrlPre = dataObj.getString("picurlpre");
            String videoUrlPre = dataObj.getString("vurlpre");

            JSONArray strangerArray = dataObj.getJSONArray("strangers");
            for (int i = 0; i < strangerArray.length(); i++) {
                JSONObject strangerJsonObj = strangerArray.getJSONObject(i);
                Stranger stranger = new Stranger();
                // uid, lat, lng, ftype, picfile and vfile are required, and a missing one fails
                // the whole page. city, region, islike and sex fall back to defaults, and city and
                // region are stored as received.
                stranger.uid = strangerJsonObj.getString("uid");
                stranger.latitude = strangerJsonObj.getDouble("lat");
                stranger.longitude = strangerJsonObj.getDouble("lng");
                int hadVideo = strangerJsonObj.getInt("ftype");
                stranger.picUrl = picUrlPre + strangerJsonObj.getString("picfile");
                stranger.videoUrl = videoUrlPre + strangerJsonObj.getString("vfile");
                stranger.city = strangerJsonObj.optString("city", "");
                stranger.region = strangerJsonObj.optString("region", "");
                stranger.liked = strangerJsonObj.optString("islike", "0");
                stranger.sex = strangerJsonObj.optInt("sex", 0);

                // ftype 0 clears the video URL built above, so deduplication falls back to the
                // picture URL.
                if (hadVideo == 0) {
                    stranger.videoUrl = null;
                }
                items.add(stranger);
            }

            items = filterDuplicates(items);
            listener.onLoaded(items);
        } catch (JSONException e) {
            Logger.e("HttpSceneGetStranges", "parse data failed", e);
            // Parse errors are reported the same way as a failed request.
            onFailure(httpRequest, null);
        }
    }

    List<Stranger> filterDuplicates(List<Stranger> items) {
        // Empty input returns a new empty list without reading or writing the history file.
        if (items == null || items.size() == 0) {
            return new ArrayList<>();
        }

        String strangersDirPath = FileUtil.getUserFilesDir(AppContext.getInstance().getContext(), AppContext.getInstance().getAccount().getUid());
        List<String> strangerKeys;
        try {
            // A missing or unreadable history file means every key counts as new.
            strangerKeys = FileUtils.readLines(strangersDirPath + "/stranger.dat");
        } catch (IOException e) {
            strangerKeys = new ArrayList<>();
        }

        Set<String> strangerKeySet = new HashSet<>(strangerKeys);
        List<Stranger> refilteredStrangers = new ArrayList<>();
        Logger.i("HttpSceneGetStranges", "checkStrangerListDulication start, items size: %d", items.size());

        for (int i = 0; i < items.size(); i++) {
            Stranger stranger = items.get(i);
            String key = buildDedupKey(stranger.picUrl, stranger.videoUrl);
            // Items with neither URL have no key, so they are dropped and never recorded.
            if (StringUtils.isEmpty(key)) {
                continue;
            }

            // A new key is kept and added to both the set and the history, so a repeat later on
            // the same page counts as seen. A seen key is kept only when the item is liked, and it
            // is not appended to the history again.
            if (!strangerKeySet.contains(key)) {
                refilteredStrangers.add(stranger);
                strangerKeySet.add(key);
                strangerKeys.add(key);
            } else if ("1".equals(stranger.liked)) {
                refilteredStrangers.add(stranger);
            }
        }

        // If nothing survives, the last item from the response is returned anyway so the caller
        // gets a non-empty list. For example, three already-seen, unliked items yield just the
        // third.
        if (refilteredStrangers.size() == 0) {
            refilteredStrangers.add(items.get(items.size() - 1));
        }

        Logger.i("HttpSceneGetStranges", "checkStrangerListDulication end, items size: %d", items.size());
        // New keys are appended at the end, so trimming from the front keeps the 500 most recently
        // added; 520 keys lose their first 20.
        while (strangerKeys.size() > 500) {
            strangerKeys.remove(0);
        }

        try {
            // A failed write is only logged. The filtered list is still returned, but this page's
            // keys are not remembered next time.
            FileUtil.writeLines(strangersDirPath, "stranger.dat", strangerKeys);
        } catch (IOException e) {
            Logger.e("HttpSceneGetStranges", "write stranger keys failed!", e);
        }

        return refilteredStrangers;
    }

    /**
     * Prefers the video URL and falls back to the picture URL, cutting any query string so that
     * differing parameters give the same key; for example "a/b.mp4?sig=x" becomes "a/b.mp4".
     * Returns null when both URLs are empty.
     */
    String buildDedupKey(String picUrl, String videoUrl) {
        String key = null;
        if (!StringUtils.isEmpty(videoUrl)) {
            int quesMarkIndex;
            if ((quesMarkIndex = videoUrl.indexOf('?')) != -1) {
                videoUrl = videoUrl.substring(0, quesMarkIndex);
            }
            key = videoUrl;
        } else if (!StringUtils.isEmpty(picUrl)) {
            int quesMarkIndex;
            if ((quesMarkIndex = picUrl.indexOf('?')) != -1) {
                picUrl = picUrl.substring(0, quesMarkIndex);
            }
            key = picUrl;
        }

        return key;
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        listener.onError();
    }

    public interface StrangerListCallback  {
        void onLoaded(List<Stranger> strangers);
        void onError();
    }
}

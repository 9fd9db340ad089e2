/*
 * Asks the sticker index endpoint for the current catalogue structure, sending the stored version
 * kept in int setting 21, and passes the outcome to a StructInfoListener. When the server's
 * version equals the stored one, the listener gets that version and null for everything else, so
 * callers must check the version before using the other arguments. Otherwise the reply is parsed
 * into an array of EmojiFlavor, each holding its GalleryItemInfo groups, plus a URL prefix and a
 * single background URL. Parse errors and mismatched arrays go to the listener's onFailure.
 */
package com.lemon.faceu.emoji;

import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmojiStructInfoScene implements HttpRequest.HttpCallback {
    public interface StructInfoListener {
        void onStructInfoLoaded(int vrs, String urlPrefix, GalleryLoader.EmojiFlavor[] flavors, String backgroundUrl);
        void onFailure();
    }

    StructInfoListener callback;

    public EmojiStructInfoScene(StructInfoListener callback) {
        this.callback = callback;
    }

    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        // stickervr carries the stored version as a string.
        params.put("stickervr", String.valueOf(AppContext.getInstance().getAccount().getSettings().getInt(21, 0)));

        HttpRequest request = new HttpRequest(ApiUrls.stickerIndexUrl, params, null);
        AppContext.getInstance().getHttpManager().send(request, this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject response) {
        // The stored version is read again when the reply arrives, so the comparison uses whatever
        // is stored at that moment.
        int curVer = AppContext.getInstance().getAccount().getSettings().getInt(21, 0);
        try {
            JSONObject data = response.getJSONObject("data");
            int newVer = StringUtils.parseInt(data.getString("stickervr"), 0);
            if (newVer == curVer) {
                Logger.i("HttpSceneGetEmojiStructInfo", "dont need update, newVer: %d, curVer: %d", newVer, curVer);
                // Only the version is meaningful here; the prefix, flavors and background are
                // passed as null.
                callback.onStructInfoLoaded(curVer, null, null, null);
            } else {
                String urlPrefix = data.getString("urlpre");
                // 服务器发过来是列表，只取第一个元素
                String background = data.getJSONArray("background").getString(0);
                JSONArray flavorArray = data.getJSONArray("first");
                Logger.d("HttpSceneGetEmojiStructInfo", "first array length: " + flavorArray.length());

                // One flavor is built per object in first, taking its id from i, name from n and
                // picture URL from p.
                GalleryLoader.EmojiFlavor[] flavors = new GalleryLoader.EmojiFlavor[flavorArray.length()];
                for (int i = 0; i < flavorArray.length(); ++i) {
                    JSONObject flavor = flavorArray.getJSONObject(i);
                    flavors[i] = new GalleryLoader.EmojiFlavor();
                    flavors[i].id = StringUtils.parseInt(flavor.getString("i"));
                    flavors[i].name = flavor.getString("n");
                    flavors[i].picUrl = flavor.getString("p");
                }

                JSONArray groupArray = data.getJSONArray("second");
                // second is parallel to first: entry i holds the groups of flavor i, so both must
                // have the same length or groups would go to the wrong flavor or past the array.
                if (flavorArray.length() != groupArray.length()) {
                    Logger.e("HttpSceneGetEmojiStructInfo", "firstLen: %d, secondLen: %d", flavorArray.length(), groupArray.length());
                    onFailure(request, null);
                    return;
                }

                for (int i = 0; i < groupArray.length(); ++i) {
                    JSONArray groups = groupArray.getJSONArray(i);
                    // Each group's version is kept so GalleryLoader can later tell which cached
                    // emoji lists are still current; emojiIds is not set here.
                    flavors[i].groups = new GalleryLoader.GalleryItemInfo[groups.length()];
                    for (int j = 0; j < groups.length(); ++j) {
                        flavors[i].groups[j] = new GalleryLoader.GalleryItemInfo();
                        JSONObject group = groups.getJSONObject(j);
                        flavors[i].groups[j].groupId = StringUtils.parseInt(group.getString("i"));
                        flavors[i].groups[j].version = StringUtils.parseInt(group.getString("v"));
                        flavors[i].groups[j].name = group.getString("n");
                        flavors[i].groups[j].picUrl = group.getString("p");
                    }
                }

                callback.onStructInfoLoaded(newVer, urlPrefix, flavors, background);
            }
        }
        catch (JSONException e) {
            // A missing key, a wrong type, or an empty background array (getString(0) on it
            // throws) all end here.
            Logger.e("HttpSceneGetEmojiStructInfo", "parse emoji struct info failed, " + e.getMessage());
            onFailure(request, null);
            return;
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject response) {
        callback.onFailure();
    }
}

/*
 * Friend stories for story type 1, following the channel loader's flow. fetchStories posts the
 * uid, the token and one {mid, contentid} pair per sender. onSuccess pairs the "first" sender
 * array with the "second" story arrays by index and saves every story with status 0. It then
 * builds one group per sender, merges the sender ids into settings key 76 and publishes a
 * StoryUpdateEvent with count 1. Its static isLoading flag is separate from the channel loader's
 * and blocks further updates while a request is outstanding.
 */
package com.lemon.faceu.stories;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.events.StoryUpdateEvent;
import com.lemon.faceu.common.storage.StoryInfo;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendStoriesLoader extends StoriesLoadBase implements HttpRequest.HttpCallback {

    static boolean isLoading = false;

    @Override
    protected int getStoryType() {
        return 1;
    }

    @Override
    protected int getLastUpdateKey() {
        return 0x40;
    }

    @Override
    protected void fetchStories(List<String> midList, List<Long> clientIds) {
        isLoading = true;
        Map<String, Object> map = new HashMap<>();
        map.put("uid", AppContext.getInstance().getAccount().getUid());
        map.put("token", AppContext.getInstance().getAccount().getToken());

        JSONArray mlist = new JSONArray();
        for (int i = 0; i < midList.size(); i++) {
            JSONObject idToId = new JSONObject();
            try {
                idToId.put("mid", midList.get(i));
                idToId.put("contentid", String.valueOf(clientIds.get(i)));
            } catch (JSONException e) {
                Logger.e("StoriesLoadBase", "set valut failed", e);
                // A pair that fails to build is dropped without failing the request.
                continue;
            }
            mlist.put(idToId);
        }

        map.put("mlist", mlist);
        HttpRequest req = new HttpRequest(ApiUrls.mengzhuUrl, map, null);
        AppContext.getInstance().getHttpManager().send(req, this);
    }

    @Override
    protected boolean isUpdateDisabled() {
        return isLoading;
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject response) {
        List<StoryModel.StoryGroup> storyGroupList = new ArrayList<>();
        List<String> midList = new ArrayList<>();
        List<String> reqMidList = new ArrayList<>();
        try {
            JSONObject data = response.getJSONObject("data");
            String urlPre = data.getString("urlpre");
            JSONArray names = data.getJSONArray("first");
            JSONArray stories = data.getJSONArray("second");

            // Mismatched lengths stop parsing before any story is saved; the catch below then
            // reports failure, which marks a retry.
            if (names.length() != stories.length()) {
                throw new JSONException("size of first not equal second!");
            }

            for (int i = 0; i < names.length(); i++) {
                StoryModel.StoryGroup group = new StoryModel.StoryGroup();
                JSONObject name = names.getJSONObject(i);

                group.storyUid = name.getString("mid");
                group.name = name.getString("mn");

                JSONArray storiesArr = stories.getJSONArray(i);
                // Holds the largest story id for this sender; with no stories it stays 0, and that
                // becomes the group's maxStoryId.
                long lastReadStory = 0;
                for (int j = 0; j < storiesArr.length(); j++) {
                    JSONObject stroyJson = storiesArr.getJSONObject(j);
                    StoryInfo storyInfo = new StoryInfo();

                    storyInfo.setSendUid(group.storyUid);
                    storyInfo.setStoryId(stroyJson.getLong("i"));
                    storyInfo.setVideoUrl(concatIfNotEmpty(urlPre, stroyJson.getString("v")));
                    storyInfo.setCoverUrl(concatIfNotEmpty(urlPre, stroyJson.getString("p")));
                    // A friend story has a single thumbnail, t, which is used for both the thumb
                    // and thumb-end URLs.
                    storyInfo.setThumbUrl(concatIfNotEmpty(urlPre, stroyJson.getString("t")));
                    storyInfo.setThumbEndUrl(concatIfNotEmpty(urlPre, stroyJson.getString("t")));
                    // b is stored multiplied by 1000, so 2 becomes 2000.
                    storyInfo.setBurnTime(stroyJson.getInt("b") * 1000);
                    storyInfo.setStatus(0);
                    AppContext.getInstance().getAccount().getStoryStorage().save(storyInfo);
                    if (lastReadStory < storyInfo.getStoryId()) {
                        lastReadStory = storyInfo.getStoryId();
                    }
                }
                group.maxStoryId = lastReadStory;
                // Every returned story counts as unread. Senders with none still go into midList
                // but not into reqMidList.
                group.unreadCount = storiesArr.length();

                if (group.unreadCount > 0) {
                    reqMidList.add(group.storyUid);
                }
                midList.add(group.storyUid);

                storyGroupList.add(group);
            }
        } catch (JSONException e) {
            Logger.e("StoriesLoadBase", "parse resp failed", e);
            onFailure(httpRequest, null);
            return;
        }

        if (storyGroupList.size() > 0) {
            saveStories(storyGroupList);

            // mergeUids combines the reply's senders, the ids stored under key 76 and the senders
            // that have stories, and the result is written back to the same key.
            String storedValue = AppContext.getInstance().getAccount().getSettings().getString(76);
            storedValue = mergeUids(midList, splitUids(storedValue), reqMidList);
            AppContext.getInstance().getAccount().getSettings().setString(76, storedValue);

            List<String> storeList = splitUids(storedValue);
            StoryUpdateEvent event = new StoryUpdateEvent();
            // count carries this loader's story type, and position the number of ids in the merged
            // list.
            event.count = 1;
            event.position = storeList.size();
            EventPool.getInstance().publish(event);
        }

        isLoading = false;
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject response) {
        // Marks a later retry and clears the flag, so the next update is not blocked.
        markRetryLater();
        isLoading = false;
    }

}

/*
 * Fetches channel stories for story type 2. fetchStories posts the account uid and token with one
 * {xcid, contentid} pair per channel, and onSuccess turns the reply into story groups. Entry i of
 * "first" names a channel and entry i of "second" lists its stories. Each story is saved to
 * storage with status 0 and with its URLs prefixed by "urlpre". The groups then go to saveStories,
 * the channel ids in settings key 77 are merged, and a StoryUpdateEvent is published. The static
 * isLoading flag, shared by every instance, makes isUpdateDisabled return true until onSuccess or
 * onFailure clears it.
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

public class ChannelStoriesLoader extends StoriesLoadBase implements HttpRequest.HttpCallback {

    static boolean isLoading = false;

    @Override
    protected int getStoryType() {
        return 2;
    }

    @Override
    protected int getLastUpdateKey() {
        return 0x41;
    }

    /**
     * channels and channelIds are parallel lists. channelIds is indexed by each channel's
     * position, so it must be at least as long as channels.
     */
    @Override
    protected void fetchStories(List<String> channels, List<Long> channelIds) {
        isLoading = true;
        Map<String, Object> map = new HashMap<>();
        map.put("uid", AppContext.getInstance().getAccount().getUid());
        map.put("token", AppContext.getInstance().getAccount().getToken());

        JSONArray xclist = new JSONArray();
        for (int i = 0; i < channels.size(); i++) {
            JSONObject idToId = new JSONObject();
            try {
                idToId.put("xcid", channels.get(i));
                idToId.put("contentid", String.valueOf(channelIds.get(i)));
            } catch (JSONException e) {
                Logger.e("StoriesLoadBase", "set valut failed", e);
                // A pair that fails to build is left out, and the request still goes out with the
                // remaining pairs.
                continue;
            }
            xclist.put(idToId);
        }

        map.put("xclist", xclist);
        HttpRequest req = new HttpRequest(ApiUrls.xcUrl, map, null);
        AppContext.getInstance().getHttpManager().send(req, this);
    }

    @Override
    protected boolean isUpdateDisabled() {
        return isLoading;
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject response) {
        List<StoryModel.StoryGroup> storyGroupList = new ArrayList<>();
        List<String> xcList = new ArrayList<>();
        List<String> reqXcList = new ArrayList<>();
        try {
            JSONObject data = response.getJSONObject("data");
            String urlPre = data.getString("urlpre");
            JSONArray names = data.getJSONArray("first");
            JSONArray stories = data.getJSONArray("second");

            // A length mismatch is handled like malformed JSON: it is caught below, routed to
            // onFailure, and nothing is saved because the check comes before the loop.
            if (names.length() != stories.length()) {
                throw new JSONException("size of name not equals to size of stoies");
            }

            for (int i = 0; i < names.length(); i++) {
                StoryModel.StoryGroup group = new StoryModel.StoryGroup();
                JSONObject name = names.getJSONObject(i);

                group.storyUid = name.getString("xcid");
                group.name = name.getString("xcn");
                String thumbUrl = name.getString("icon");
                String thumbEndUrl = name.getString("icon_c");

                JSONArray storiesArr = stories.getJSONArray(i);
                // maxStoryId ends as the largest id, not the last one; ids 5, 9 and 7 give 9, and
                // a channel with no stories keeps 0.
                group.maxStoryId = 0;
                for (int j = 0; j < storiesArr.length(); j++) {
                    JSONObject storyJson = storiesArr.getJSONObject(j);
                    StoryInfo storyInfo = new StoryInfo();

                    storyInfo.setSendUid(group.storyUid);
                    storyInfo.setStoryId(storyJson.getLong("i"));
                    storyInfo.setVideoUrl(concatIfNotEmpty(urlPre, storyJson.getString("v")));
                    storyInfo.setCoverUrl(concatIfNotEmpty(urlPre, storyJson.getString("p")));
                    // The b value is stored multiplied by 1000, so 3 becomes 3000.
                    storyInfo.setBurnTime(storyJson.getInt("b") * 1000);

                    // channel stories share the channel icons as thumbnails
                    storyInfo.setThumbUrl(concatIfNotEmpty(urlPre, thumbUrl));
                    storyInfo.setThumbEndUrl(concatIfNotEmpty(urlPre, thumbEndUrl));

                    // Status 0 is one of the statuses AutoLoadStoryProcessor starts a StoryLoader
                    // for.
                    storyInfo.setStatus(0);
                    AppContext.getInstance().getAccount().getStoryStorage().save(storyInfo);
                    if (storyInfo.getStoryId() > group.maxStoryId) {
                        group.maxStoryId = storyInfo.getStoryId();
                    }
                }
                // Every returned story counts as unread. Channels with no stories still go into
                // xcList but not into reqXcList, and mergeUids receives the two lists separately.
                group.unreadCount = storiesArr.length();
                if (group.unreadCount > 0) {
                    reqXcList.add(group.storyUid);
                }
                xcList.add(group.storyUid);

                storyGroupList.add(group);
            }
        } catch (JSONException e) {
            Logger.e("StoriesLoadBase", "parse resp failed!", e);
            onFailure(httpRequest, null);
            return;
        }

        // An empty reply skips saving, the settings merge and the event, but still clears
        // isLoading below.
        if (storyGroupList.size() > 0) {
            saveStories(storyGroupList);

            String storedValue = AppContext.getInstance().getAccount().getSettings().getString(77);
            storedValue = mergeUids(xcList, splitUids(storedValue), reqXcList);
            AppContext.getInstance().getAccount().getSettings().setString(77, storedValue);

            List<String> storeList = splitUids(storedValue);
            StoryUpdateEvent event = new StoryUpdateEvent();
            // count carries this loader's story type and position the size of the merged id list,
            // so a merged list of three ids gives position 3.
            event.count = 2;
            event.position = storeList.size();
            EventPool.getInstance().publish(event);
        }
        isLoading = false;
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject response) {
        markRetryLater();
        isLoading = false;
    }
}

/*
 * Fetches the emoji lists of the sticker groups whose ids are in missingIds, at most 20 ids per
 * HTTP request, and fills each matching group in flavors with the returned emoji ids while
 * collecting the parsed EmojiInfo objects. start sends one batch and advances fetchOffset; that
 * batch's callback parses the reply and calls start again, so batches run one after another. When
 * the offset reaches the end of the list, the listener gets the version, prefix, updated flavors,
 * all collected emojis and the background URL. A parse error or a length mismatch in any batch
 * ends the chain through the listener's onFailure.
 */
package com.lemon.faceu.emoji;

import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.EmojiInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmojiGroupInfoScene {
    String urlPrefix;
    GalleryLoader.EmojiFlavor[] flavors;
    /**
     * Group ids still to fetch; position offset+i in this list is matched to entry i of the reply
     * for the batch that starts at offset.
     */
    List<Integer> missingIds;
    List<EmojiInfo> loadedEmojis;
    int version;
    /**
     * Index of the first id not yet requested; only start advances it, by the size of each batch
     * it sends.
     */
    int fetchOffset = 0;
    String backgroundUrl;

    public interface GroupInfoListener {
        void onGroupsLoaded(int vrs, String urlPrefix, GalleryLoader.EmojiFlavor[] flavors, List<EmojiInfo> loadedEmojis, String backgroundUrl);
        void onFailure();
    }

    GroupInfoListener callback;

    public EmojiGroupInfoScene(int vrs, String urlPrefix, GalleryLoader.EmojiFlavor[] flavors, List<Integer> missingIds, String backgroundUrl, GroupInfoListener callback) {
        this.version = vrs;
        this.urlPrefix = urlPrefix;
        this.flavors = flavors;
        this.missingIds = missingIds;
        this.backgroundUrl = backgroundUrl;
        this.callback = callback;
        this.loadedEmojis = new ArrayList<EmojiInfo>();
    }

    /**
     * Once every id has been requested and handled, including when missingIds is empty from the
     * start, the first branch reports success at once. Example: 45 ids give batches of 20, 20 and
     * 5, and the fourth call finds fetchOffset at 45 and reports.
     */
    public void start() {
        final int MAX_FETCH_COUNT = 20;
        if (fetchOffset >= missingIds.size()) {
            callback.onGroupsLoaded(version, urlPrefix, flavors, loadedEmojis, backgroundUrl);
        } else {
            // Batch size is the smaller of 20 and the number of ids left.
            int count = (missingIds.size() - fetchOffset) > MAX_FETCH_COUNT ? MAX_FETCH_COUNT : (missingIds.size() - fetchOffset);
            JSONArray array = new JSONArray();
            for (int i = 0; i < count; ++i) {
                array.put(String.valueOf(missingIds.get(fetchOffset + i)));
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("uid", AppContext.getInstance().getAccount().getUid());
            params.put("token", AppContext.getInstance().getAccount().getToken());
            params.put("second", array);

            HttpRequest request = new HttpRequest(ApiUrls.getChangeStickerUrl, params, null);
            // The callback gets this batch's own offset and count because fetchOffset moves on
            // below and can't locate the batch later.
            AppContext.getInstance().getHttpManager().send(request, new GroupInfoCallback(fetchOffset, count));
            fetchOffset += count;
        }
    }

    class GroupInfoCallback implements HttpRequest.HttpCallback {
        int offset;
        int mCount;

        public GroupInfoCallback(int offset, int count) {
            this.offset = offset;
            this.mCount = count;
        }

        @Override
        public void onSuccess(HttpRequest request, JSONObject response) {
            try {
                JSONObject data = response.getJSONObject("data");
                JSONArray stickerArray = data.getJSONArray("stickers");
                // The reply must hold exactly one emoji list per requested id, since lists are
                // matched to ids by position.
                if (stickerArray.length() != mCount) {
                    Logger.e("HttpSceneGetEmojiGroupInfo", "groupArrLen: %d, count: %d", stickerArray.length(), mCount);
                    onFailure(request, null);
                    return;
                }

                // Indexes the GalleryItemInfo objects inside flavors by group id; they are the
                // same objects later passed to the listener, so setting emojiIds here updates
                // flavors in place.
                Map<Integer, GalleryLoader.GalleryItemInfo> itemInfos = new HashMap<Integer, GalleryLoader.GalleryItemInfo>();
                for (int i = 0; i < flavors.length; ++i) {
                    for (int j = 0; j < flavors[i].groups.length; ++j) {
                        itemInfos.put(flavors[i].groups[j].groupId, flavors[i].groups[j]);
                    }
                }

                for (int i = 0; i < mCount; ++i) {
                    JSONArray ids = stickerArray.getJSONArray(i);
                    int gid = missingIds.get(offset + i);
                    GalleryLoader.GalleryItemInfo itemInfo = itemInfos.get(gid);
                    // An id with no group in flavors is logged and skipped, and the rest of the
                    // batch is still processed.
                    if (itemInfo == null) {
                        Logger.e("HttpSceneGetEmojiGroupInfo", "can't find groupId %d for update", gid);
                    } else {
                        itemInfo.emojiIds = new int[ids.length()];
                        for (int j = 0; j < ids.length(); ++j) {
                            JSONObject item = ids.getJSONObject(j);

                            EmojiInfo info = new EmojiInfo();
                            // A non-numeric "i" becomes whatever StringUtils.parseInt returns for it.
                            info.setId(StringUtils.parseInt(item.getString("i")));
                            info.setShortUrl(item.getString("b"));
                            info.setThumbUrl(item.getString("s"));
                            info.setName(item.getString("n"));

                            loadedEmojis.add(info);
                            itemInfo.emojiIds[j] = (int) info.getId();
                        }
                    }
                }

                // Requests the next batch, or reports completion if none is left.
                start();
            } catch (JSONException e) {
                Logger.e("HttpSceneGetEmojiGroupInfo", "parse emoji group failed, " + e.getMessage());
                onFailure(request, null);
                return;
            }
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject response) {
            callback.onFailure();
        }
    };
}

package com.lemon.faceu.stories;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared refresh flow: throttles requests, passes known uids with their maxStoryId to
 * fetchStories, and merges results into StoryModel. Story type 1 selects list one, and any other
 * value selects list two.
 */
public abstract class StoriesLoadBase {

    private boolean forceRefresh = false;

    protected abstract boolean isUpdateDisabled();
    protected abstract int getLastUpdateKey();
    protected abstract int getStoryType();

    protected abstract void fetchStories(List<String> uidList, List<Long> maxIdList);

    public void requestForceRefresh(){
        forceRefresh = true;
    }

    public void refresh() {
        if (isUpdateDisabled()) {
            Logger.d("StoriesLoadBase", "");
            return;
        }

        long lastUpdateTime = AppContext.getInstance().getAccount().getSettings().getLong(getLastUpdateKey(), 0);
        // lastUpdateTime defaults to 0, so the first refresh always passes the one-hour check.
        if ((System.currentTimeMillis() - lastUpdateTime) < 1 * 60 * 60 * 1000 && !forceRefresh) {
            // 距离上次刷新未够1小时，暂不刷新
            // 特殊情况下可以强制刷新
            Logger.d("StoriesLoadBase", "too early to update");
            return;
        }

        // Unset switches differ: type one is off by default (0), while type two is on by default
        // (1).
        boolean storyOneEnabled = AppContext.getInstance().getAccount().getSettings().getInt(68, 0) == 1;
        boolean storyTwoEnabled = AppContext.getInstance().getAccount().getSettings().getInt(69, 1) == 1;
        if (1 == getStoryType() && !storyOneEnabled
                || 2 == getStoryType() && !storyTwoEnabled) { // 开关未打开时不刷新
            return;
        }
        // uidList and maxIdList are parallel, so index i of both describes the same group.
        List<StoryModel.StoryGroup> stories = 1 == getStoryType() ? StoryModel.getStoryListOne() : StoryModel.getStoryListTwo();
        List<String> storyUidList = new ArrayList<>();
        List<Long> maxStoryIdList = new ArrayList<>();
        for (StoryModel.StoryGroup group : stories) {
            storyUidList.add(group.storyUid);
            maxStoryIdList.add(group.maxStoryId);
        }

        fetchStories(storyUidList, maxStoryIdList);
    }

    protected void saveStories(List<StoryModel.StoryGroup> loadStories) {
        // Read before saving: after the save call the cache points to loadStories, and this older
        // list is what the deletion pass compares against.
        List<StoryModel.StoryGroup> existStories = 1 == getStoryType() ?
                StoryModel.getStoryListOne() : StoryModel.getStoryListTwo(); // 当前定制页本地保存的所有story记录

        // A null or empty result changes nothing, not even the update time.
        if (loadStories == null || loadStories.size() == 0) {
            return;
        }

        if (existStories.size() > 0) {
            // 计算诸如maxStoryId和未读个数之类的内容
            for (StoryModel.StoryGroup loadGroup : loadStories) {
                for (StoryModel.StoryGroup existGroup : existStories) {
                    if (loadGroup.storyUid.equals(existGroup.storyUid)) {
                        // For each matching uid: no new unread keeps the old maxStoryId, and
                        // nothing unread before means all up to the old maxStoryId counts as read.
                        // Unread counts add up, so 2 stored plus 3 loaded gives 5. Groups with no
                        // stored match keep their loaded values.
                        if (loadGroup.unreadCount == 0) {
                            loadGroup.maxStoryId = existGroup.maxStoryId;
                        }
                        if (existGroup.unreadCount == 0) {
                            loadGroup.readMaxId = existGroup.maxStoryId;
                        } else {
                            loadGroup.readMaxId = existGroup.readMaxId;
                        }
                        loadGroup.unreadCount += existGroup.unreadCount;
                        break;
                    }
                }
            }
        }

        // 保存story记录列表到本地
        if (1 == getStoryType()) {
            StoryModel.saveStoryListOne(loadStories);
        } else {
            StoryModel.saveStoryListTwo(loadStories);
        }

        // 记录上次更新时间戳
        AppContext.getInstance().getAccount().getSettings().setLong(getLastUpdateKey(), System.currentTimeMillis());

        // 针对消失掉的story，标记其记录为已删除
        Set<String> loadUidSet = new HashSet<>();
        for (StoryModel.StoryGroup group : loadStories) {
            loadUidSet.add(group.storyUid);
        }
        // Only uids missing from the new result are marked deleted in story storage.
        for (StoryModel.StoryGroup group : existStories) {
            if (!loadUidSet.contains(group.storyUid)) {
                int markedDel = AppContext.getInstance().getAccount().getStoryStorage().setStatusBySender(group.storyUid);
                Logger.d("StoriesLoadBase", "mark story deleted, uid: %s, count: %d", group.storyUid, markedDel);
            }
        }
    }

    /**
     * Stores now minus 60 plus 30 minutes, which is 30 minutes in the past, so the one-hour check
     * in refresh passes 30 minutes from now.
     */
    protected void markRetryLater() {
        // 30分钟后允许再次刷新
        // 当前是1小时的间隔，那么将time推进去30分钟
        AppContext.getInstance().getAccount().getSettings().setLong(getLastUpdateKey(),
                System.currentTimeMillis() - 1 * 60 * 60 * 1000 + 30 * 60 * 1000);
    }

    /**
     * Returns "" rather than oldString when newString is empty.
     */
    protected String concatIfNotEmpty(String oldString, String newString) {
        return StringUtils.isEmpty(newString) ? "" : oldString + newString;
    }

    /**
     * Comma-joined with no trailing comma. A null or empty list gives "".
     */
    String joinUids(List<String> uidList) {
        String joinUids = "";
        if (uidList != null && uidList.size() != 0) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < uidList.size(); ++ i) {
                if (i != uidList.size() - 1) {
                    buffer.append(uidList.get(i)).append(",");
                } else {
                    buffer.append(uidList.get(i));
                }
            }
            joinUids = buffer.toString();
        }
        return joinUids;
    }

    List<String> splitUids(String uids) {
        List<String> uidArray = new ArrayList<>();
        if (!StringUtils.isEmpty(uids)) {
            // No trimming or filtering, so "a,,b" yields an empty entry between a and b.
            String[] uidsArr = uids.split(",");
            for (String s : uidsArr) {
                uidArray.add(s);
            }
        }
        return uidArray;
    }

    /**
     * Both setHiddenCache and fetchArray are changed in place: cache entries no longer in
     * setHiddenUids are removed, and the rest are appended to fetchArray if absent. Returns ""
     * whenever setHiddenUids is null or empty, whatever fetchArray holds.
     */
    String mergeUids(List<String> setHiddenUids, List<String> setHiddenCache, List<String> fetchArray) {
        String hidden = "";

        if (setHiddenUids != null && setHiddenUids.size() != 0) {
            if (setHiddenCache.size() == 0) {
                // no cache, directly send fetchArray
                hidden = joinUids(fetchArray);
            } else {
                // delete unhidden uids
                List<String> deleteUids = new ArrayList<>();
                for (String uid : setHiddenCache) {
                    if (!setHiddenUids.contains(uid)) {
                        deleteUids.add(uid);
                    }
                }
                // Removal runs after the scan because removing inside the for-each over
                // setHiddenCache would throw ConcurrentModificationException.
                for (String uid : deleteUids) {
                    setHiddenCache.remove(uid);
                }

                for (String uid : setHiddenCache) {
                    if (!fetchArray.contains(uid)) {
                        fetchArray.add(uid);
                    }
                }

                hidden = joinUids(fetchArray);
            }
        }
        return hidden;
    }
}

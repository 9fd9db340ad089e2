/*
 * Keeps two lists of story groups as JSON in account settings, list one under setting 62 and list
 * two under 63, each parsed lazily into a static field on first use. The save methods overwrite
 * each group's minStoryId from story storage, replace the cached list, write it and flush. The
 * update and decrement methods change one group in the cached list and rewrite the setting without
 * a flush. findStoryItem resolves a group to one StoryInfo from story storage for StoriesAdapter.
 * The getters return the same list objects that these methods change.
 */
package com.lemon.faceu.stories;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.StoryInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 负责在本地持久化收到的story信息
@NBSInstrumented
public class StoryModel {

    /**
     * null means not yet loaded. parseStories never returns null, so after the first getter call
     * these hold a list, possibly empty.
     */
    static List<StoryGroup> storyListOne = null;
    static List<StoryGroup> storyListTwo = null;

    /**
     * Returns the cached list itself, not a copy, so callers see later in-place edits.
     */
    public static List<StoryGroup> getStoryListOne() {
        if (storyListOne == null) {
            String stories = AppContext.getInstance().getAccount().getSettings().getString(62);
            storyListOne = parseStories(stories);
        }
        return storyListOne;
    }

    public static List<StoryGroup> getStoryListTwo() {
        if (storyListTwo == null) {
            String stories = AppContext.getInstance().getAccount().getSettings().getString(63);
            storyListTwo = parseStories(stories);
        }
        return storyListTwo;
    }

    // 更新本地存储的readMaxId
    public static void updateReadMaxIdOne(String uid, long readMaxId) {
        // Called only to fill the cache. After it the null check cannot succeed, and only an empty
        // list returns early.
        getStoryListOne();
        if (storyListOne == null || storyListOne.size() == 0) {
            return;
        }
        for (int i = 0; i < storyListOne.size(); ++ i) {
            // Only the first group with the uid changes, and the whole list is rewritten even when
            // no group matched.
            if (storyListOne.get(i).storyUid.equals(uid)) {
                storyListOne.get(i).readMaxId = readMaxId;
                break;
            }
        }
        String stories = serializeStories(storyListOne);
        AppContext.getInstance().getAccount().getSettings().setString(62, stories);
    }

    public static void updateReadMaxIdTwo(String uid, long readMaxId) {
        getStoryListTwo();
        if (storyListTwo == null || storyListTwo.size() == 0) {
            return;
        }
        for (StoryGroup group : storyListTwo) {
            if (group.storyUid.equals(uid)) {
                group.readMaxId = readMaxId;
                break;
            }
        }
        String stories = serializeStories(storyListTwo);
        AppContext.getInstance().getAccount().getSettings().setString(63, stories);
    }

    // 减少本地存储的某story组的未读story个数
    public static void decrementUnreadOne(String uid) {
        getStoryListOne();
        if (storyListOne == null || storyListOne.size() == 0) {
            return;
        }
        StoryGroup story = null;
        for (StoryGroup group : storyListOne) {
            if (group.storyUid.equals(uid)) {
                story = group;
                break;
            }
        }
        // unreadCount never drops below 0, and nothing is written when the uid is missing or its
        // count is already 0.
        if (story != null && story.unreadCount > 0) {
            story.unreadCount --;
            String stories = serializeStories(storyListOne);
            AppContext.getInstance().getAccount().getSettings().setString(62, stories);
        }
    }

    public static void decrementUnreadTwo(String uid) {
        getStoryListTwo();
        if (storyListTwo == null || storyListTwo.size() == 0) {
            return;
        }
        StoryGroup story = null;
        for (StoryGroup group : storyListTwo) {
            if (group.storyUid.equals(uid)) {
                story = group;
                break;
            }
        }
        if (story != null && story.unreadCount > 0) {
            story.unreadCount --;
            String stories = serializeStories(storyListTwo);
            AppContext.getInstance().getAccount().getSettings().setString(63, stories);
        }
    }

    // 依次按readMaxId、minId查找story条目
    public static StoryInfo findStoryItem(String uid, long minId, long readMaxId) {
        // Lookup order is exact id readMaxId, then the first story after minId, then exact id minId.
        // The first non-null result wins, and null means none of the three matched.
        StoryInfo info = AppContext.getInstance().getAccount().getStoryStorage().findStory(uid, readMaxId);
        if (info == null) {
            info = AppContext.getInstance().getAccount().getStoryStorage().getNextStory(uid, minId);
            if (info == null) {
                info = AppContext.getInstance().getAccount().getStoryStorage().findStory(uid, minId);
            }
        }
        return info;
    }

    // 保存story列表到本地并立即写入存储
    public static void saveStoryListOne(List<StoryGroup> storyList) {
        for (StoryGroup group : storyList) {
            // Any minStoryId in the input is overwritten with a value derived from storage before
            // saving.
            group.minStoryId = clampMaxStoryId(group.storyUid, group.readMaxId);
        }
        // The caller's list becomes the cache, so its later edits show through the getter.
        storyListOne = storyList;
        String stories = serializeStories(storyListOne);
        AppContext.getInstance().getAccount().getSettings().setString(62, stories);
        AppContext.getInstance().getAccount().getSettings().flush();
    }

    public static void saveStoryListTwo(List<StoryGroup> storyList) {
        for (StoryGroup group : storyList) {
            group.minStoryId = clampMaxStoryId(group.storyUid, group.readMaxId);
        }
        storyListTwo = storyList;
        String stories = serializeStories(storyListTwo);
        AppContext.getInstance().getAccount().getSettings().setString(63, stories);
        AppContext.getInstance().getAccount().getSettings().flush();
    }

    // 取readMaxId与存储中该uid尾部id的较小值
    static long clampMaxStoryId(String uid, long readMaxId) {
        long tailId = AppContext.getInstance().getAccount().getStoryStorage().getMinStoryIdOfRecent(uid, 30);
        // Example: readMaxId 50 with a tail id of 42 gives 42, while readMaxId 30 gives 30.
        return readMaxId >= tailId ? tailId : readMaxId;
    }

    static String serializeStories(List<StoryGroup> stories) {
        JSONObject jList = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            // Null or empty input still produces an object with an empty list, which parseStories
            // reads back as an empty list.
            if (stories != null && stories.size() != 0) {
                for (StoryGroup group : stories) {
                    JSONObject o = new JSONObject();
                    o.put("uid", group.storyUid);
                    o.put("readMaxId", group.readMaxId);
                    o.put("unreadCnt", group.unreadCount);
                    o.put("minStoryId", group.minStoryId);
                    o.put("maxStoryId", group.maxStoryId);
                    o.put("name", group.name);
                    array.put(o);
                }
                jList.put("list", array);
            } else {
                jList.put("list", array);
            }
        } catch (JSONException e) {
            Logger.e("StoriesConfig", "stories to string failed!", e);
        }
        return NBSJSONObjectInstrumentation.toString(jList);
    }

    static List<StoryGroup> parseStories(String stories) {
        List<StoryGroup> storyList = new ArrayList<StoryGroup>();
        // An empty setting yields an empty list rather than null, which the getters rely on.
        if (StringUtils.isEmpty(stories)) {
            return storyList;
        }
        try {
            JSONObject sStories = NBSJSONObjectInstrumentation.init(stories);
            JSONArray array = sStories.getJSONArray("list");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject sGroup = array.getJSONObject(i);
                StoryGroup group = new StoryGroup();
                group.storyUid = sGroup.getString("uid");
                group.readMaxId = sGroup.getLong("readMaxId");
                group.unreadCount = sGroup.getInt("unreadCnt");
                group.maxStoryId = sGroup.getLong("maxStoryId");
                group.minStoryId = sGroup.getLong("minStoryId");
                group.name = sGroup.getString("name");
                storyList.add(group);
            }
        } catch (JSONException e) {
            // A parse error keeps the groups read before the bad entry, and the caller still gets
            // a list.
            Logger.e("StoriesConfig", "parse stories failed!", e);
        }

        return storyList;
    }



    /**
     * serializeStories writes each field under the keys uid, readMaxId, unreadCnt, minStoryId,
     * maxStoryId and name, and parseStories requires all six when reading.
     */
    public static class StoryGroup {
        public String storyUid;
        public long readMaxId;
        public int unreadCount;
        public long minStoryId;
        public long maxStoryId;
        public String name;
    }
}

/*
 * Keeps the user's sticker catalogue, meaning flavors, their groups and each group's emoji ids,
 * both in memory and in a MessagePack file in the user's directory, and refreshes it from the
 * server. syncIfNeeded starts EmojiStructInfoScene. StructCallback keeps the emoji id lists of
 * groups whose id and version are unchanged and sends the rest to EmojiGroupInfoScene.
 * GroupCallback stores the new emojis, writes the file, records the new version (int setting 21)
 * and the sync time (long setting 22), then swaps in the new data. Emoji details live in the
 * account's emoji storage and are looked up by id.
 */
package com.lemon.faceu.emoji;

import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.EmojiInfo;
import com.lemon.faceu.sdk.utils.Logger;

import org.msgpack.MessagePack;
import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryLoader {
    /**
     * Set by markForceSync so the next syncIfNeeded syncs whatever the age; cleared once a sync
     * starts.
     */
    boolean forceSync = false;

    GalleryLoadCallback callback;
    EmojiData emojiData;
    String filePath;

    public interface GalleryLoadCallback {
        void onSynced(boolean diff);
        void onFailure();
    }

    /**
     * Static, so at most one sync runs at a time across all GalleryLoader instances; each end of a
     * sync, success or failure, clears it.
     */
    static boolean isSyncing = false;

    public GalleryLoader(GalleryLoadCallback callback) {
        if (callback == null) {
            throw new RuntimeException("callback can't been null");
        }

        this.callback = callback;
        filePath = FileUtil.getUserDir(AppContext.getInstance().getContext(), AppContext.getInstance().getAccount().getUid()) + "/emoji.dat";
        try {
            emojiData = readFromFile();
            Logger.i("EmojiManager", "read emoji manager succeed from file");
        }
        catch (Exception e) {
            Logger.e("EmojiManager", "deserialize emoji info failed, " + e.getMessage());

            AppContext.getInstance().getAccount().getSettings().setInt(21, 0);
            emojiData = new EmojiData();
            emojiData.urlPrefix = "";
            emojiData.flavors = new EmojiFlavor[0];
        }
    }

    public void markForceSync() {
        this.forceSync = true;
    }

    public EmojiFlavor[] getFlavors() {
        return emojiData.flavors;
    }

    /**
     * Linear search by flavor id; an unknown id is logged and returns an empty array rather than
     * null.
     */
    public GalleryItemInfo[] getGroups(int flavorId) {
        for (int i = 0; i < emojiData.flavors.length; ++i) {
            if (emojiData.flavors[i].id == flavorId) {
                return emojiData.flavors[i].groups;
            }
        }

        Logger.e("EmojiManager", "invalid flavor id: " + flavorId);
        return new GalleryItemInfo[0];
    }


    /**
     * Expects groupInfo.emojiIds to be set; each id is looked up in emoji storage and the results
     * keep the same order.
     */
    public EmojiInfo[] loadEmojis(GalleryItemInfo groupInfo) {
        int[] ids = groupInfo.emojiIds;
        EmojiInfo[] emojiInfos = new EmojiInfo[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            emojiInfos[i] = getEmoji(ids[i]);
        }

        return emojiInfos;
    }

    public String getUrlPrefix() {
        return emojiData.urlPrefix;
    }

    public String getBackgroundUrl() {
        return emojiData.backgroundUrl;
    }

    public void syncIfNeeded() {
        if (!isSyncing) {
            long lastSyncTime = AppContext.getInstance().getAccount().getSettings().getLong(22, 0L);
            boolean exist = getFlavors().length > 0;
            // Syncs when there is no catalogue, when 86,400,000 ms (24 hours) have passed since
            // the time in setting 22, or when forced.
            if (!exist || (System.currentTimeMillis() - lastSyncTime) >= 1000 * 60 * 60 * 24 || forceSync) {
                isSyncing = true;
                new EmojiStructInfoScene(new StructCallback()).start();

                forceSync = false;
            }
        }
    }

    public EmojiInfo getEmoji(int id) {
        return AppContext.getInstance().getAccount().getEmojiStorage().getEmoji(id);
    }

    public EmojiData readFromFile() throws IOException {
        // Locks on the class object so file reads and writes from any instance don't overlap.
        synchronized (GalleryLoader.class) {
            int curVer = AppContext.getInstance().getAccount().getSettings().getInt(21, 0);
            Logger.d("EmojiManager", "curVer: " + curVer);
            // A version of 0 or less means no catalogue was ever saved, so the file isn't opened.
            if (curVer <= 0) {
                throw new IOException("no emoji data");
            }

            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(filePath));
            MessagePack msgpack = new MessagePack();
            EmojiData emojiData = msgpack.read(inputStream, EmojiData.class);

            inputStream.close();
            return emojiData;
        }
    }

    void writeToFile(EmojiData emojiData) throws IOException {
        synchronized (GalleryLoader.class) {
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
            MessagePack msgpack = new MessagePack();
            msgpack.createPacker(out).write(emojiData);
            out.close();

            Logger.i("EmojiManager", "write emoji data");
        }
    }

    class StructCallback implements EmojiStructInfoScene.StructInfoListener {
        @Override
        public void onStructInfoLoaded(int vrs, String urlPrefix, EmojiFlavor[] flavors, String backgroundUrl) {
            int curVer = AppContext.getInstance().getAccount().getSettings().getInt(21, 0);
            // Equal versions come from the no-update reply, whose other arguments are null, so
            // this return must come before flavors is used; it still records the sync time so the
            // next check waits a full day.
            if (curVer == vrs) {
                isSyncing = false;
                AppContext.getInstance().getAccount().getSettings().setLong(22, System.currentTimeMillis());
                callback.onSynced(false);
                return;
            }

            // copy infos if possible

            Map<Integer, GalleryItemInfo> cachedGroupInfos = new HashMap<Integer, GalleryItemInfo>();
            // Indexes the current catalogue's groups by id so their emoji id lists can be reused.
            for (int i = 0; i < emojiData.flavors.length; ++i) {
                for (int j = 0; j < emojiData.flavors[i].groups.length; ++j) {
                    cachedGroupInfos.put(
                            emojiData.flavors[i].groups[j].groupId,
                            emojiData.flavors[i].groups[j]);
                }
            }

            List<Integer> missingIds = new ArrayList<Integer>();
            for (int i = 0; i < flavors.length; ++i) {
                for (int j = 0; j < flavors[i].groups.length; ++j) {
                    GalleryItemInfo cachedInfo = cachedGroupInfos.get(flavors[i].groups[j].groupId);
                    // A group is reused only if its id exists and its version matches; the old
                    // emojiIds array reference is shared, not copied.
                    if (cachedInfo != null && cachedInfo.version == flavors[i].groups[j].version) {
                        flavors[i].groups[j].emojiIds = cachedInfo.emojiIds;
                    } else {
                        missingIds.add(flavors[i].groups[j].groupId);
                    }
                }
            }

            // missingIds may be empty, in which case EmojiGroupInfoScene reports success at once
            // without a request.
            new EmojiGroupInfoScene(vrs, urlPrefix, flavors, missingIds, backgroundUrl, new GroupCallback()).start();
        }

        @Override
        public void onFailure() {
            isSyncing = false;
            // Sets the last sync time to now minus 23 hours, so the 24-hour check in syncIfNeeded
            // lets a retry through one hour later; e.g. a failure at hour 10 allows the next sync
            // from hour 11.
            AppContext.getInstance().getAccount().getSettings().setLong(22, 1000 * 60 * 60 - 1000 * 60 * 60 * 24 + System.currentTimeMillis());
            callback.onFailure();
        }
    };

    class GroupCallback implements EmojiGroupInfoScene.GroupInfoListener {
        @Override
        public void onGroupsLoaded(int vrs, String urlPrefix, EmojiFlavor[] flavors, List<EmojiInfo> emojiInfos, String backgroundUrl) {
            final EmojiData data = new EmojiData();
            data.urlPrefix = urlPrefix;
            data.flavors = flavors;
            data.backgroundUrl = backgroundUrl;

            // Emojis are inserted only when there are any; a failed insert takes the failure path
            // and leaves the file, stored version and in-memory data unchanged.
            if (emojiInfos.size() > 0 && !AppContext.getInstance().getAccount().getEmojiStorage().insertEmojis(emojiInfos)) {
                Logger.e("EmojiManager", "insert emoji failed");
                onFailure();
            } else {
                try {
                    // The file is written before the version and time are stored, so if writing
                    // throws, the stored version and emojiData stay as they were and the failure
                    // path runs.
                    writeToFile(data);
                    AppContext.getInstance().getAccount().getSettings().setInt(21, vrs);
                    AppContext.getInstance().getAccount().getSettings().setLong(22, System.currentTimeMillis());
                    emojiData = data;

                    callback.onSynced(true);
                    isSyncing = false;
                    Logger.d("EmojiManager", "write emoji struct to file, curVer: " + vrs);
                } catch (Exception e) {
                    Logger.e("EmojiManager", "serialize to file failed, " + e.getMessage());
                    onFailure();
                }
            }
        }

        @Override
        public void onFailure() {
            isSyncing = false;
            AppContext.getInstance().getAccount().getSettings().setLong(22, 1000 * 60 * 60 - 1000 * 60 * 60 * 24 + System.currentTimeMillis());
            callback.onFailure();
        }
    };

    @Message
    public static class EmojiFlavor {
        @Index(0)
        public int id;

        @Index(1)
        public GalleryItemInfo[] groups;

        @Index(2)
        public String picUrl;

        @Index(3)
        public String name;
    }

    /**
     * groupId and version identify a group across syncs; emojiIds holds the ids that are looked up
     * in emoji storage.
     */
    @Message
    public static class GalleryItemInfo {
        @Index(0)
        public String picUrl;

        @Index(1)
        public int[] emojiIds;

        @Index(2)
        public int groupId;

        @Index(3)
        public String name;

        @Index(4)
        public int version;
    };

    @Message
    public static class EmojiData {
        @Index(0)
        public String backgroundUrl;

        @Index(1)
        public String urlPrefix;

        @Index(2)
        EmojiFlavor[] flavors;
    }
}

/*
 * Downloads and stores the effect catalogue for one effect type, with one shared instance per
 * type. checkUpdate skips the network unless there are no local effects, the last update is at
 * least an hour old, or a forced update was requested. Otherwise it creates an EffectData to read
 * the old list and posts the index request. EffectIndexCallback parses the group list, reuses
 * unchanged old groups and requests item details only for new or changed groups.
 * EffectDetailCallback fills those items and writes changed effects to storage. onUpdateSucceed
 * then saves the list and version and notifies listeners. The shared fields updating, readManager
 * and newEffectData carry one update through these steps, and onUpdateSucceed or onUpdateFailed
 * resets them.
 */
package com.lemon.faceu.effect;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.database.EffectStorage;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EffectManager {
    public interface EffectUpdateListener {
        void onSuccess();
        void onFailure();
    }

    static HashMap<Integer, EffectManager> instances = null;

    /**
     * Instances are created lazily and cached by type, so later calls with the same type return
     * the same object and its update state.
     */
    public static EffectManager getInstance(int type) {
        if (instances == null) {
            instances = new HashMap<>();
        }

        if (!instances.containsKey(type)) {
            instances.put(type, new EffectManager(type));
        }

        return instances.get(type);
    }

    public EffectManager(int type) {
        this.type = type;

        // Each type gets its own index and detail URLs, settings keys and storage; any other type
        // aborts construction with a RuntimeException.
        switch (this.type) {
            case 0:
                onlineIndexUrl = ApiUrls.onlineIndexUrl;
                onlineUpdateUrl = ApiUrls.getChangeEffectUrl;

                prefKeys = new CameraEffectData.PrefKeys();
                prefKeys.lastUpdateTimeKey = 47;
                prefKeys.versionKey = 48;
                prefKeys.forceUpdateKey = 79;
                prefKeys.codeVersionKey = 94;
                prefKeys.updateLaterKey = 50;
                prefKeys.localVersionKey = 49;

                effectStore = AppContext.getInstance().getEffectStorage();
                break;
            case 1:
                onlineIndexUrl = ApiUrls.onlineIndex2Url;
                onlineUpdateUrl = ApiUrls.getChangeEffect2Url;

                prefKeys = new CameraEffectData.PrefKeys();
                prefKeys.codeVersionKey = 102;
                prefKeys.lastUpdateTimeKey = 103;
                prefKeys.versionKey = 104;
                prefKeys.forceUpdateKey = 107;
                prefKeys.updateLaterKey = 105;
                prefKeys.localVersionKey = 106;

                effectStore = AppContext.getInstance().getInterEffectStorage();
                break;

            default:
                throw new RuntimeException("effect manager type error!");
        }

        // When the stored code version differs from the running one, the last update time is reset
        // to 0. The next checkUpdate then sees it as expired and refetches even if effects exist.
        // The new code version is stored and flushed so this happens once per code version.
        int lastCodeVersion = AppContext.getInstance().getAccount().getSettings().getInt(prefKeys.codeVersionKey, 0);
        if (lastCodeVersion != PathConfig.versionCode) {
            AppContext.getInstance().getAccount().getSettings().setLong(prefKeys.lastUpdateTimeKey, 0L);
            AppContext.getInstance().getAccount().getSettings().setInt(prefKeys.codeVersionKey, PathConfig.versionCode);
            AppContext.getInstance().getAccount().getSettings().flush();

            Logger.d(TAG, "clear effect update time");
        }

        // Type 0 uses "effect.dat" and type 1 "effect_1.dat" in the account's user directory;
        // EffectData reads the same path.
        if (this.type == 0) {
            filePath = FileUtil.getUserDir(AppContext.getInstance().getContext(), AppContext.getInstance().getAccount().getUid()) + "/effect.dat";
        } else {
            filePath = FileUtil.getUserDir(AppContext.getInstance().getContext(), AppContext.getInstance().getAccount().getUid()) + "/effect_" + this.type + ".dat";
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public CameraEffectData.PrefKeys getPrefKeys() {
        return prefKeys;
    }

    /**
     * Listeners are compared by identity, so adding the same object twice keeps one entry.
     */
    public void addListener(EffectUpdateListener listener) {
        synchronized (listenerLock) {
            for (EffectUpdateListener l : listeners) {
                if (l == listener) {
                    return;
                }
            }
            listeners.add(listener);
        }
    }

    /**
     * Breaking right after the removal stops the for-each loop from continuing over a list it has
     * just modified.
     */
    public void removeListener(EffectUpdateListener listener) {
        synchronized (listenerLock) {
            for (EffectUpdateListener l : listeners) {
                if (l == listener) {
                    listeners.remove(listener);
                    break;
                }
            }
        }
    }

    /**
     * The flag only affects the next checkUpdate, which bypasses the one-hour throttle and then
     * clears both the flag and the stored force-update setting.
     */
    public void requestForceUpdate() {
        forceUpdate = true;
    }

    /**
     * getEffects blocks until the new EffectData has read the file, so this call can wait on disk
     * I/O.
     */
    public void checkUpdate() {
        // This unlocked check returns early without creating an EffectData; the locked check below
        // decides which call actually starts the update.
        if (updating) {
            return;
        }

        readManager = new EffectData(type);
        long lastUpdateTime = AppContext.getInstance().getAccount().getSettings().getLong(prefKeys.lastUpdateTimeKey, 0L);
        // An unreadable or missing file produces an empty group array, so hadEffect is false and
        // the update proceeds regardless of time.
        boolean hadEffect = readManager.getEffects().length != 0;
        boolean notExpired = System.currentTimeMillis() - lastUpdateTime < 3600000L;
        // Example: effects present, last update 30 minutes ago (1,800,000 ms < 3,600,000) and no
        // force flag, so the call returns and drops the reader.
        if (hadEffect && notExpired && !forceUpdate) {
            readManager = null;
            return;
        }

        Logger.d(TAG, "try update effect type " + type);
        // Setting updating inside updateLock lets only one caller send the index request; it stays
        // true until onUpdateSucceed or onUpdateFailed clears it.
        synchronized (updateLock) {
            if (!updating) {
                updating = true;
            } else {
                return;
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        // The local list version is sent so the server can compare it with its own.
        params.put("effectvr2", String.valueOf(readManager.getEffectData().version));

        HttpRequest request = new HttpRequest(onlineIndexUrl, params, null);

        AppContext.getInstance().getHttpManager().send(request, new EffectIndexCallback());

        // The force flag is cleared only after the request has been handed to the HTTP manager.
        if (forceUpdate) {
            forceUpdate = false;
            AppContext.getInstance().getAccount().getSettings().setInt(prefKeys.forceUpdateKey, 0);
        }

        Logger.i(TAG, "sending request update effect");
    }

    /**
     * successful false means the server version matched the local one. Nothing is written and no
     * listener is called, but listeners are still cleared and the update time refreshed. Any
     * exception while saving hands off to onUpdateFailed, so listeners then get onFailure instead.
     */
    void onUpdateSucceed(boolean successful) {
        Logger.i(TAG, "updateSucceed, newVer: %d", newEffectData.version);
        try {
            // write new data
            if (successful) {
                saveEffectData(newEffectData);
                // The version setting is written after the file. If saving throws, the stored
                // version stays unchanged and still describes the old file that EffectData would
                // read.
                AppContext.getInstance().getAccount().getSettings().setInt(prefKeys.versionKey, newEffectData.version);

                synchronized (listenerLock) {
                    for (EffectUpdateListener l : listeners) {
                        if (l != null) {
                            l.onSuccess();
                        }
                    }
                }
            }
            // Clearing after each finished update means a listener is notified for one update at
            // most and must register again for the next.
            listeners.clear();
            AppContext.getInstance().getAccount().getSettings().setLong(prefKeys.lastUpdateTimeKey, System.currentTimeMillis());
            readManager = null;
            updating = false;
        } catch (Exception e) {
            Logger.e(TAG, "serialize to file failed, " + e.getMessage());
            onUpdateFailed();
        }
    }

    /**
     * Resets the update state and notifies every registered listener of failure before clearing
     * them. The stored time is now minus 11 hours, well past the one-hour window, so the next
     * checkUpdate fetches again.
     */
    void onUpdateFailed() {
        Logger.i(TAG, "updateFailed");
        readManager = null;
        updating = false;
        // backdate the last update time so the next check is not throttled
        AppContext.getInstance().getAccount().getSettings().setLong(prefKeys.lastUpdateTimeKey, System.currentTimeMillis() - 3600000L * 12 + 3600000L);
        synchronized (listenerLock) {
            for (EffectUpdateListener l : listeners) {
                if (l != null) {
                    l.onFailure();
                }
            }
        }
        listeners.clear();
    }

    /**
     * Handles the detail response for the groups listed in requestedIds, which keeps the order of
     * the "first" array sent to the server. The i-th returned array is matched to the group whose
     * id is requestedIds.get(i).
     */
    class EffectDetailCallback implements HttpRequest.HttpCallback {
        public EffectDetailCallback(List<Integer> effectIds) {
            this.requestedIds = effectIds;
        }

        @Override
        public void onSuccess(HttpRequest request, JSONObject json) {
            try {
                JSONArray effectListArray = json.getJSONObject("data").getJSONArray("effect");
                // A count mismatch is treated as a parse error, so the whole update fails rather
                // than attaching items to the wrong groups.
                if (effectListArray.length() != requestedIds.size()) {
                    throw new JSONException("server return length invalid!");
                }

                for (int i = 0; i < effectListArray.length(); i++) {
                    CameraEffectData.EffectItem[] items = parseEffects(effectListArray.getJSONArray(i));

                    for (int j = 0; j < newEffectData.groups.length; j++) {
                        if (requestedIds.get(i) == newEffectData.groups[j].groupId) {
                            newEffectData.groups[j].items = items;
                            break;
                        }
                    }
                }

                Map<Integer, Integer> oldVersionMap = new HashMap<>();
                Map<Integer, String> oldZipPaths = new HashMap<>();

                // Old items are taken from the list EffectData loaded from disk. Reused groups
                // share these item objects, so their items match the old versions and are skipped
                // below.
                CameraEffectData.EffectGroup[] oldGroups = readManager.getEffects();
                for (int i = 0; i < oldGroups.length; i++) {
                    CameraEffectData.EffectGroup group = oldGroups[i];
                    for (int j = 0; j < group.items.length; j++) {
                        oldVersionMap.put(group.items[j].effectId, group.items[j].version);
                        oldZipPaths.put(group.items[j].effectId, group.items[j].zipUrl);
                    }
                }

                List<InterEffectInfo> inserts = new ArrayList<>();
                List<InterEffectInfo> updates = new ArrayList<>();
                for (int i = 0; i < newEffectData.groups.length; i++) {
                    CameraEffectData.EffectGroup group = newEffectData.groups[i];
                    for (int j = 0; j < group.items.length; j++) {
                        // Only effects that are new or whose version changed build an
                        // InterEffectInfo; an unchanged id and version is left as it is in
                        // storage.
                        boolean needUpdateOrInsert = !oldVersionMap.containsKey(group.items[j].effectId)
                                || group.items[j].version != oldVersionMap.get(group.items[j].effectId);

                        if (needUpdateOrInsert) {
                            CameraEffectData.EffectItem item = group.items[j];
                            int effectType = CameraEffectData.toEffectType(item.type);

                            InterEffectInfo effectInfo = new InterEffectInfo();

                            effectInfo.setId(item.effectId);
                            effectInfo.setType(effectType);
                            effectInfo.setVersion(item.version);
                            effectInfo.setZipPath(item.zipUrl);
                            effectInfo.setMutual(item.mutual);
                            effectInfo.setDisplayLength(item.displayLength);
                            effectInfo.setHasText(item.hasText);

                            // With the same zip URL the download and unzip status are copied from
                            // storage; a new URL resets them so the package is fetched again.
                            if (oldZipPaths.containsKey(item.effectId)
                                    && oldZipPaths.get(item.effectId).equals(item.zipUrl)) {
                                effectInfo.copyStatusFrom(item.effectId, effectStore);
                            } else {
                                effectInfo.setDownloaded(0);
                                effectInfo.setUnzipPath("");
                            }
                            effectInfo.setCnName(item.cnName);

                            // Even for a changed list item, an existing row is rewritten only when
                            // its stored type, version or zip path differ.
                            if (effectStore.containsId(effectInfo.getId())) {
                                // existing effect, update only if it changed
                                if (!isSameEffect(item.effectId, effectType, item.version, item.zipUrl)) {
                                    updates.add(effectInfo);
                                }
                            } else {
                                // new effect
                                inserts.add(effectInfo);
                            }
                        }
                    }
                }

                // The cache is cleared before updateAll and insertAll, and the list is saved only
                // after the storage writes.
                effectStore.clearCache();
                effectStore.updateAll(updates);
                effectStore.insertAll(inserts);

                onUpdateSucceed(true);

            } catch (JSONException e) {
                Logger.e(TAG, "parse json failed " + e.getMessage());
                // A malformed detail response goes through the same failure path as a network
                // error.
                onFailure(request, null);
            }
        }

        /**
         * A null stored zip path is compared as an empty string; a missing row counts as
         * different.
         */
        boolean isSameEffect(int id, int type, int version, String zipPath) {
            InterEffectInfo effectInfo = effectStore.getAll().get((long)id);
            return effectInfo != null
                    && effectInfo.getType() == type
                    && effectInfo.getVersion() == version
                    && StringUtils.nullToEmpty(effectInfo.getZipPath()).equals(zipPath);
        }

        /**
         * The keys i, n, z, v, p, t, cp and a are required, and a missing one throws
         * JSONException. r, cn, mu, l and ht default to 0, "", 0, 5 and 0. active and remind
         * become 1 only for the exact value 1, so a=2 gives 0.
         */
        CameraEffectData.EffectItem[] parseEffects(JSONArray effectArray) throws JSONException {
            CameraEffectData.EffectItem[] items = new CameraEffectData.EffectItem[effectArray.length()];
            for (int i = 0; i < effectArray.length(); i++) {
                JSONObject effectJson = effectArray.getJSONObject(i);
                CameraEffectData.EffectItem item = new CameraEffectData.EffectItem();

                item.effectId = effectJson.getInt("i");
                item.name = effectJson.getString("n");
                item.zipUrl = effectJson.getString("z");
                item.version = effectJson.getInt("v");
                item.path = effectJson.getString("p");
                item.type = effectJson.getInt("t");
                item.selectedIcon = effectJson.getString("cp");
                item.active = (effectJson.getInt("a") == 1) ? 1 : 0;
                item.remind = (effectJson.optInt("r", 0) == 1) ? 1 : 0;
                item.cnName = effectJson.optString("cn", "");
                item.mutual = effectJson.optInt("mu", 0);
                item.displayLength = effectJson.optInt("l", 5);
                item.hasText = effectJson.optInt("ht", 0);
                items[i] = item;
            }

            return items;
        }

        List<Integer> requestedIds;

        @Override
        public void onFailure(HttpRequest request, JSONObject json) {
            Logger.i(TAG, "error:" + json);
            onUpdateFailed();
        }
    }

    /**
     * Parses the index response into newEffectData, then decides which groups need their items
     * downloaded.
     */
    class EffectIndexCallback implements HttpRequest.HttpCallback {

        @Override
        public void onSuccess(HttpRequest request, JSONObject json) {
            try {
                JSONObject effectItem = json.getJSONObject("data").getJSONObject("effect2");
                newEffectData = new CameraEffectData.EffectList();

                newEffectData.version = effectItem.getInt("effectvr2");
                newEffectData.effects = effectItem.getString("urlpre");
                newEffectData.check = effectItem.getInt("check");

                // An equal list version ends the update here without parsing groups or writing
                // anything.
                if (newEffectData.version == readManager.getEffectData().version) {
                    Logger.i(TAG, "same version");
                    onUpdateSucceed(false);
                    return;
                }

                JSONArray firstLevelArray = effectItem.getJSONArray("first");
                newEffectData.groups = new CameraEffectData.EffectGroup[firstLevelArray.length()];
                for (int i = 0; i < newEffectData.groups.length; i++) {
                    CameraEffectData.EffectGroup group = new CameraEffectData.EffectGroup();
                    JSONObject groupJson = firstLevelArray.getJSONObject(i);
                    group.groupId = groupJson.getInt("i");
                    group.name = groupJson.getString("n");
                    group.firstImagePath = groupJson.getString("p");
                    group.secondImagePath = groupJson.getString("cp");
                    group.category = groupJson.getInt("c");
                    // Unlike the other group fields read here, t is optional and defaults to 0;
                    // remind becomes 1 only for the value 1.
                    group.remind = (groupJson.getInt("r") == 1) ? 1 : 0;
                    group.version = groupJson.getInt("v");
                    group.type = groupJson.optInt("t", 0);
                    newEffectData.groups[i] = group;
                }
            } catch (JSONException e) {
                Logger.e(TAG, "parse online index resp failed: " + e.getMessage());
                onFailure(request, null);
                return;
            }

            Map<Integer, Integer> oldVersionMap = new HashMap<>();
            Map<Integer, CameraEffectData.EffectGroup> oldGroupMap = new HashMap<>();

            CameraEffectData.EffectList oldList = readManager.getEffectData();

            for (int i = 0; i < oldList.groups.length; i++) {
                oldVersionMap.put(oldList.groups[i].groupId, oldList.groups[i].version);
                oldGroupMap.put(oldList.groups[i].groupId, oldList.groups[i]);
            }

            // Example: local groups {1:v3, 2:v4} and server groups {1:v3, 2:v5, 9:v1} give
            // needUpdateIds [2, 9], while group 1 is reused from the old list.
            List<Integer> needUpdateIds = new ArrayList<>();
            for (int i = 0; i < newEffectData.groups.length; i++) {
                if (!oldVersionMap.containsKey(newEffectData.groups[i].groupId)
                        || (newEffectData.groups[i].version != oldVersionMap.get(newEffectData.groups[i].groupId))) {
                    needUpdateIds.add(newEffectData.groups[i].groupId);
                }
            }

            // Replacing unchanged groups with the old objects keeps their items, which the index
            // response does not carry.
            for (int i = 0; i < newEffectData.groups.length; i++) {
                if (!needUpdateIds.contains(newEffectData.groups[i].groupId)) {
                    // no update needed, use old one
                    newEffectData.groups[i] = oldGroupMap.get(newEffectData.groups[i].groupId);
                }
            }

            // When no group changed, for example when only the list version or group order
            // differs, the list is saved without a detail request.
            if (needUpdateIds.size() == 0) {
                onUpdateSucceed(true);
            } else {
                JSONArray updateIds = new JSONArray();
                for (int id : needUpdateIds) {
                    // Group ids are sent as strings inside the JSON array.
                    updateIds.put(String.valueOf(id));
                }

                Map<String, Object> params = new HashMap<>();
                params.put("uid", AppContext.getInstance().getAccount().getUid());
                params.put("token", AppContext.getInstance().getAccount().getToken());
                params.put("first", updateIds);

                HttpRequest editorReq = new HttpRequest(onlineUpdateUrl, params, null);

                AppContext.getInstance().getHttpManager().send(editorReq, new EffectDetailCallback(needUpdateIds));
            }
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject json) {
            Logger.i(TAG, "error:" + json);
            onUpdateFailed();
        }
    }

    /**
     * Overwrites the file at filePath with the msgpack-encoded list; the class lock keeps writes
     * from different instances from overlapping.
     */
    void saveEffectData(CameraEffectData.EffectList list) throws IOException {
        synchronized (EffectManager.class) {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));

            org.msgpack.MessagePack msgpack = new org.msgpack.MessagePack();
            msgpack.createPacker(bos).write(list);
            bos.close();
            Logger.i(TAG, "write effect data");
        }
    }

    final String TAG = "EffectUpdateManager";

    int type;

    /**
     * Marks an update in progress from the index request until onUpdateSucceed or onUpdateFailed
     * runs.
     */
    boolean updating = false;

    /**
     * Created fresh for each update to give the callbacks the old list, and set back to null when
     * the update ends.
     */
    EffectData readManager;
    /**
     * The list being assembled by the callbacks and saved by onUpdateSucceed.
     */
    CameraEffectData.EffectList newEffectData = null;

    final Object updateLock = new Object();

    boolean forceUpdate = false;

    List<EffectUpdateListener> listeners = new ArrayList<>();
    final Object listenerLock = new Object();

    String onlineIndexUrl;
    String onlineUpdateUrl;

    String filePath;
    CameraEffectData.PrefKeys prefKeys;
    EffectStorage effectStore;
}

/*
 * Keeps a catalogue of filter groups and their items in memory, stored as a MessagePack file in
 * the user's directory, and refreshes it from the server in two steps. The constructor loads the
 * file on a background thread, and every reader blocks in waitForLoad until that load has
 * finished. requestUpdate fetches the group index through IndexUpdateCallback, which works out
 * which groups changed and asks ItemUpdateCallback to fetch only their items. Both paths end in
 * onUpdateFinished or onUpdateFailed, which write the file, swap in pendingData, record the update
 * time and notify the listener. The static helpers read the selected filter ids from config
 * storage and resolve them against the filter database.
 */
package com.lemon.faceu.filter;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.database.FilterInfo;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import org.msgpack.MessagePack;
import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

public class FilterManager {
    /**
     * Static, so one value is shared by every instance and can be read before any manager exists.
     */
    static boolean filterEnabled = true;
    
    public static void setFilterEnabled(boolean enabled) {
        filterEnabled = enabled;
    }
    
    public static boolean getFilterEnabled() {
        return filterEnabled;
    }
    
    String filePath;
    /**
     * Static and volatile, so at most one refresh runs at a time across all instances.
     * requestUpdate sets it, and only onUpdateFinished and onUpdateFailed clear it.
     */
    static volatile boolean updating = false;

    /**
     * The current catalogue. It is null until loadFilterData has run, so read it only after
     * waitForLoad. A successful update replaces the whole object rather than changing it in place.
     */
    FilterData filterData = null;
    
    /**
     * Maps group id to group version, as recorded by saveLoadedVersion, and is stored in settings
     * key 45 so that needsDownload survives restarts.
     */
    Map<Integer, Integer> loadedVersions = new HashMap<>();
    /**
     * Filled from settings key 46 during loading.
     */
    Map<Integer, Integer> cachedVersions = new HashMap<>();
    
    /**
     * The catalogue being built by the current refresh. The index callback creates it, the item
     * callback fills in its filters, and onUpdateFinished promotes it to filterData.
     */
    FilterData pendingData = null;
    FilterListener listener;
    
    /**
     * Set by markForceUpdate so that the next requestUpdate skips the one-hour throttle. It is
     * cleared once that request has been sent.
     */
    boolean forceUpdate = false;

    /**
     * Callbacks run on whatever thread delivers the HTTP response. They are not called on the
     * initial file load.
     */
    public interface FilterListener {
        void onFilterDataUpdated();
        void onFilterDataUpdateFailed();
    }

    /**
     * The listener may be null, because every call to it is guarded.
     */
    public FilterManager(FilterListener listener) {
        this.listener = listener;
        // The file lives in the current account's user directory, so each account has its own
        // catalogue.
        filePath = FileUtil.getUserDir(AppContext.getInstance().getContext(), AppContext.getInstance().getAccount().getUid()) + "/filter.dat";
        // Loads on a separate thread so the constructor returns at once. Any getter called before
        // the load finishes blocks in waitForLoad.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadFilterData();
            }
        }, "load_filter").start();
    }
    
    /**
     * Guards the loaded flag and is the monitor that waiting readers sleep on.
     */
    final Object loadLock = new Object();
    
    volatile boolean loaded = false;
    
    /**
     * Blocks the caller until loadFilterData has set loaded and called notifyAll. The check and
     * the wait both happen under loadLock, so a notify that comes between them cannot be missed.
     * Once loaded is true, this returns at once.
     */
    void waitForLoad() {
        synchronized (loadLock) {
            if (!loaded) {
                try {
                    // If the thread is interrupted, it only logs and returns, so the caller may go
                    // on before loading is done.
                    loadLock.wait();
                } catch (InterruptedException e) {
                    Logger.e("FilterManager", "interrupt when wait finish");
                }
            }
        }
    }
    
    public FilterData getFilterData() {
        waitForLoad();
        return filterData;
    }
    
    public FilterGroup[] getFilterGroups() {
        waitForLoad();
        return filterData.groups;
    }
    
    public FilterItem[] getItemsByGroup(int groupId) {
        // Starts as an empty array, so an unknown group id gives no items instead of null.
        FilterItem[] ret = new FilterItem[0];
        
        waitForLoad();
        
        for (int i = 0; i < filterData.groups.length; ++i) {
            if (groupId == filterData.groups[i].groupId) {
                ret = filterData.groups[i].filters;
                break;
            }
        }
        
        return ret;
    }

    /**
     * Returns the first group whose id matches, or null when none does.
     */
    public FilterGroup getGroup(int groupId) {
        
        waitForLoad();
        
        for (int i = 0; i < filterData.groups.length; ++i) {
            if (groupId == filterData.groups[i].groupId) {
                return filterData.groups[i];
            }
        }
        
        return null;
    }
    
    /**
     * Only sets a flag. No request is made until requestUpdate is next called.
     */
    public void markForceUpdate() {
        forceUpdate = true;
    }
    
    /**
     * Returns selected ids that still exist in the current catalogue, in stored order. Ids of
     * filters that have been removed are dropped silently.
     */
    public List<Integer> getSelectedFilterIds() {

        waitForLoad();
        
        // Collects every filter id across all groups, so stored or default ids can be checked
        // against what exists.
        Set<Integer> filterIdSet = new HashSet<>();
        for (int i = 0; i < filterData.groups.length; ++i) {
            FilterGroup group = filterData.groups[i];
            for (int j = 0; j < group.filters.length; ++j) {
                filterIdSet.add(group.filters[j].filterId);
            }
        }

        String selectedIdsStr = AppContext.getInstance().getConfigStorage().getString(28);
        List<Integer> localSelectedIds = new ArrayList<>();

        // With no saved selection, each group's categoryId is the default pick, but only if that
        // id is a real filter in some group.
        if (StringUtils.isEmpty(selectedIdsStr)) {
            // 如果最近选择id是空的，说明第一次使用，使用默认最前面id
            for (int i = 0; i < filterData.groups.length; ++i) {
                FilterGroup group = filterData.groups[i];
                if (filterIdSet.contains(group.categoryId)) {
                    localSelectedIds.add(group.categoryId);
                }
            }
        } else {
            // For example, the stored "12;abc;30" with filters {12, 30} gives [12, 30]. "abc"
            // parses to -1, which is dropped unless some filter has id -1.
            String[] idStrs = selectedIdsStr.split(";");
            for (int i = 0; i < idStrs.length; ++i) {
                int id = StringUtils.parseInt(idStrs[i], -1);
                if (filterIdSet.contains(id)) {
                    localSelectedIds.add(id);
                }
            }
        }

        return localSelectedIds;
    }
    
    /**
     * Joins the ids with ';' and no trailing separator, for example [3, 7] becomes "3;7", which is
     * the format getSelectedFilterIds and the static helpers split on.
     */
    public void saveSelectedIds(List<Integer> selectedIds) {
        StringBuilder idstr = new StringBuilder();
        for (int i = 0; i < selectedIds.size(); ++i) {
            idstr.append(selectedIds.get(i));
            if (i != selectedIds.size() - 1) {
                idstr.append(";");
            }
        }
        
        String idstrs = idstr.toString();
        AppContext.getInstance().getConfigStorage().setString(28, idstrs);
    }

    /**
     * True only for a recommended group whose recorded version differs from currentVersion. A
     * group never recorded counts as version -1, so for example recommended group 5 with nothing
     * recorded and currentVersion 2 gives true.
     */
    public boolean needsDownload(FilterGroup filterGroup, int currentVersion) {
        Integer loadedVersion = loadedVersions.get(filterGroup.groupId);
        int curVersion = loadedVersion == null ? -1 : loadedVersion.intValue();
        return filterGroup.recommended == 1 && curVersion != currentVersion;
    }

    /**
     * Rewrites the whole map to settings after each change, so key 45 always matches
     * loadedVersions.
     */
    public void saveLoadedVersion(FilterGroup group) {
        loadedVersions.put(group.groupId, group.version);
        String verStr = serializeVersions(loadedVersions);
        AppContext.getInstance().getAccount().getSettings().setString(45, verStr);
    }
    
    /**
     * Every entry ends in ';', for example {4=2, 7=5} becomes "4:2;7:5;". The order follows
     * HashMap iteration.
     */
    String serializeVersions(Map<Integer, Integer> versions) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : versions.entrySet()) {
            sb.append(e.getKey()).append(":").append(e.getValue()).append(";");
        }
        return sb.toString();
    }
    
    /**
     * Reverses serializeVersions. A null or empty input gives an empty map.
     */
    Map<Integer, Integer> parseVersions(String verStr) {
        Map<Integer, Integer> versions = new HashMap<>();
        if (!StringUtils.isEmpty(verStr)) {
            // String.split drops the trailing empty piece left by the final ';'. Pieces without
            // exactly one ':' are skipped, and parts that fail to parse become -1.
            String[] pairs = verStr.split(";");
            for (String s : pairs) {
                String[] kv = s.split(":");
                if (kv.length == 2) {
                    versions.put(StringUtils.parseInt(kv[0], -1), StringUtils.parseInt(kv[1], -1));
                }
            }
        }
        
        return versions;
    }
    
    /**
     * Runs once on the load thread. Whether the file read succeeds or not, it always ends by
     * setting loaded and waking the waiters, so readers never block forever on a bad file.
     */
    void loadFilterData() {
        try {
            filterData = readFilterFile();
            // Stores the version actually read from the file, so the version key matches what is
            // in memory.
            AppContext.getInstance().getAccount().getSettings().setInt(42, filterData.version);
            Logger.i("FilterManager", "load filter struct from file");
        } catch (Exception e) {
            Logger.e("FilterManager", "can't load filter struct");
            // The fallback catalogue is empty and the version is -1. requestUpdate then sees no
            // groups and refreshes at once, sending -1 as the last version.
            AppContext.getInstance().getAccount().getSettings().setInt(42, -1);
            filterData = new FilterData();
            filterData.urlPrefix = "";
            filterData.groups = new FilterGroup[0];
        }

        // Restores both version maps from settings. This happens before loaded is set, so waiting
        // readers see them filled.
        String cvStr = AppContext.getInstance().getAccount().getSettings().getString(46);
        cachedVersions = parseVersions(cvStr);
        String cv = AppContext.getInstance().getAccount().getSettings().getString(45);
        loadedVersions = parseVersions(cv);
        
        // The filter database is reloaded before readers are released.
        AppContext.getInstance().getFilterStorage().reload();

        // Setting loaded and calling notifyAll under the same lock that waitForLoad checks under
        // prevents a lost wakeup.
        synchronized (loadLock) {
            loaded = true;
            loadLock.notifyAll();
        }
    }
    
    /**
     * Locks on the class, so reads and writes of the file are serialized even across instances.
     */
    FilterData readFilterFile() throws IOException {
        synchronized (FilterManager.class) {
            // A stored version of 0 or less means no usable file exists. It throws instead of
            // opening the file, and loadFilterData treats that as "start empty".
            int ver = AppContext.getInstance().getAccount().getSettings().getInt(42, -1);
            if (ver <= 0) {
                throw new IOException("no filter data");
            }

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filePath));
            MessagePack msgpack = new MessagePack();

            FilterData data = msgpack.read(bis, FilterData.class);

            bis.close();
            return data;
        }
    }
    
    /**
     * Overwrites the file in place under the class lock. A failure here propagates to
     * onUpdateFinished, which then treats the update as failed.
     */
    void writeFilterFile(FilterData data) throws IOException {
        synchronized (FilterManager.class) {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
            MessagePack msgpack = new MessagePack();
            
            msgpack.createPacker(bos).write(data);

            bos.close();
            Logger.i("FilterManager", "write filter data");
        }
    }

    /**
     * Handles the first step of a refresh: it parses the index of groups and finds which ones
     * changed.
     */
    class IndexUpdateCallback implements HttpRequest.HttpCallback {

        @Override
        public void onSuccess(HttpRequest req, JSONObject resp) {
            try {
                JSONObject data = resp.getJSONObject("data");
                JSONObject beaufilter = data.getJSONObject("beaufilter");

                // pendingData is assigned before the version check. On the same-version path,
                // onUpdateFinished(false) still reads its version for logging.
                pendingData = new FilterData();
                pendingData.version = beaufilter.getInt("beaufiltervr");
                pendingData.urlPrefix = beaufilter.getString("urlpre");

                // If the server's catalogue version equals the current one, nothing is rebuilt.
                // Only the update time is recorded, through onUpdateFinished(false).
                if (pendingData.version == filterData.version) {
                    Logger.i("FilterManager", "same version");
                    onUpdateFinished(false);
                    return;
                }
                
                // Groups built here have no filters yet. Changed groups get them from
                // ItemUpdateCallback, and unchanged ones are swapped for the current objects
                // below.
                JSONArray jsGroups = beaufilter.getJSONArray("first");
                pendingData.groups = new FilterGroup[jsGroups.length()];
                String filterIdStr = "";
                for (int i = 0; i < pendingData.groups.length; ++i) {
                    
                    FilterGroup group = new FilterGroup();
                    JSONObject jsGroup = jsGroups.getJSONObject(i);
                    group.groupId = jsGroup.getInt("i");
                    group.groupName = jsGroup.getString("n");
                    group.previewUrl = jsGroup.getString("p");
                    group.coverUrl = jsGroup.getString("cp");
                    group.categoryId = jsGroup.getInt("c");
                    // Builds the categoryIds joined by ';' with no trailing separator, for example
                    // 11, 21, 31 gives "11;21;31". getFilterInfoByGroup reads this from key 158.
                    if (i == pendingData.groups.length - 1) {
                        filterIdStr += group.categoryId;
                    } else {
                        filterIdStr += group.categoryId + ";";
                    }

                    // Any value other than 1 is stored as 0, so the field is a strict 0/1 flag.
                    group.recommended = (jsGroup.getInt("r") == 1) ? 1 : 0;
                    group.version = jsGroup.getInt("v");
                    // Field "l" is read as a string and then parsed, unlike the integer fields
                    // around it.
                    group.sortOrder = StringUtils.parseInt(jsGroup.getString("l"));
                    group.showType = jsGroup.optInt("show", 0);


                    group.type= jsGroup.optInt("type", 0);
                    pendingData.groups[i] = group;
                }

                // Written before the item step, so key 158 reflects this index even if that step
                // later fails.
                AppContext.getInstance().getAccount().getSettings().setString(158, filterIdStr);

            } catch (JSONException e) {
                Logger.e("FilterManager", "parse online index resp failed: " + e.getMessage());
                onFailure(req, null);
                return;
            }

            // Indexes the current groups by id, both to compare versions and to reuse the
            // unchanged group objects.
            Map<Integer, Integer> curVersions = new HashMap();
            Map<Integer, FilterGroup> groupMap = new HashMap();
            
            for (int i = 0; i < filterData.groups.length; ++i) {
                curVersions.put(filterData.groups[i].groupId, filterData.groups[i].version);
                groupMap.put(filterData.groups[i].groupId, filterData.groups[i]);
            }
            
            List<Integer> updateIds = new ArrayList<>();
            
            for (int i = 0; i < pendingData.groups.length; ++i) {
                if (!curVersions.containsKey(pendingData.groups[i].groupId)
                        || pendingData.groups[i].version != curVersions.get(pendingData.groups[i].groupId)) {
                    updateIds.add(pendingData.groups[i].groupId);
                }
            }
            
            // reset the unchanged
            for (int i = 0; i < pendingData.groups.length; ++i) {
                // An unchanged group keeps the current object, along with its already loaded
                // filters. Only groups in updateIds still lack filters.
                if (!updateIds.contains(pendingData.groups[i].groupId)) {
                    pendingData.groups[i] = groupMap.get(pendingData.groups[i].groupId);
                }
            }
            
            // With no changed groups, the new index is still saved, because the catalogue version
            // itself differs.
            if (updateIds.size() == 0) {
                onUpdateFinished(true);
            } else {
                // Ids are sent as strings in the same order as updateIds. ItemUpdateCallback
                // relies on the response keeping that order.
                JSONArray jsGroupIds = new JSONArray();
                for (Integer id : updateIds) {
                    jsGroupIds.put(String.valueOf(id));
                }
                
                Map<String, Object> reqParams = new HashMap<>();
                reqParams.put("uid", AppContext.getInstance().getAccount().getUid());
                reqParams.put("token", AppContext.getInstance().getAccount().getToken());
                reqParams.put("first", jsGroupIds);
                
                HttpRequest secReq = new HttpRequest(ApiUrls.getBeautyFilterItemsUrl, reqParams, null);
                AppContext.getInstance().getHttpManager().send(secReq, new ItemUpdateCallback(updateIds));
            }
        }

        @Override
        public void onFailure(HttpRequest req, JSONObject resp) {
            Logger.i("FilterManager", "error:" + resp);
            onUpdateFailed();
        }
    }

    /**
     * Handles the second step of a refresh: it receives the items for the changed groups and
     * records new or changed filters in the filter database.
     */
    class ItemUpdateCallback implements HttpRequest.HttpCallback {
        
        List<Integer> groupIds;

        public ItemUpdateCallback(List<Integer> groupIds) {
            this.groupIds = groupIds;
        }

        @Override
        public void onSuccess(HttpRequest req, JSONObject resp) {
            try {
                JSONObject data = resp.getJSONObject("data");
                JSONArray ja = data.getJSONArray("beaufilter");
                // The response must hold exactly one item array per requested group, because
                // arrays are matched to groups by position.
                if (ja.length() != groupIds.size()) {
                    throw new JSONException("server return length invalid!");
                }
                
                // For example, groupIds [3, 8] means the first array fills group 3 and the second
                // fills group 8 in pendingData.
                for (int i = 0; i < ja.length(); ++i) {
                    FilterItem[] items = parseItems(ja.getJSONArray(i));
                    for (int j = 0; j < pendingData.groups.length; ++j) {
                        if (groupIds.get(i) == pendingData.groups[j].groupId) {
                            pendingData.groups[j].filters = items;
                            break;
                        }
                    }
                }

                // Maps filter id to version over the current catalogue. getFilterGroups waits for
                // loading, so filterData is set by then.
                Map<Integer, Integer> curVersions = new HashMap();
                FilterGroup[] curGroups = getFilterGroups();
                for (int i = 0; i < curGroups.length; ++i) {
                    FilterGroup group = curGroups[i];
                    for (int j = 0; j < group.filters.length; ++j) {
                        curVersions.put(group.filters[j].filterId, group.filters[j].version);
                    }
                }
                
                for (int i = 0; i < pendingData.groups.length; ++i) {
                    FilterGroup group = pendingData.groups[i];
                    for (int j = 0; j < group.filters.length; ++j) {
                        // A filter is saved when its id is new or its version differs. This
                        // includes filters in reused unchanged groups, whose ids normally match.
                        if (!curVersions.containsKey(group.filters[j].filterId)
                                || group.filters[j].version != curVersions.get(group.filters[j].filterId)) {
                        
                            FilterItem item = group.filters[j];
                            FilterInfo fi = new FilterInfo();
                            fi.setId(item.filterId);
                            fi.setVersion(item.version);
                            fi.setZipPath(item.zipUrl);
                            // Marked as not downloaded with an empty unzip path, so the saved
                            // record shows the package still has to be fetched.
                            fi.setDownloaded(0);

                            fi.setUnzipPath("");
                            fi.setType(group.type);
                            fi.setFace(item.faceType);
                            fi.setName(item.name);
                            fi.setGroupId(group.groupId);
                            boolean ret = AppContext.getInstance().getFilterStorage().save(fi);
                            Logger.d("FilterManager", "update filterId: 0x%x, ret: %b", fi.getId(), ret);
                        }
                    }
                }

                // Reached only after every changed filter has been saved. onUpdateFinished then
                // persists and promotes pendingData.
                onUpdateFinished(true);

            } catch (JSONException e) {
                Logger.e("FilterManager", "parse json failed " + e.getMessage());
                onFailure(req, null);
            }
        }
        
        /**
         * Fields "i", "n", "z", "v", "p", "cp", "a" and "m" are required, so a missing one throws
         * JSONException and fails the whole update. "r" and "face" default to 0.
         */
        FilterItem[] parseItems(JSONArray itemJSONs) throws JSONException {
            FilterItem[] items = new FilterItem[itemJSONs.length()];
            for (int i = 0; i < itemJSONs.length(); ++i) {
                JSONObject js = itemJSONs.getJSONObject(i);
                FilterItem item = new FilterItem();
                item.filterId = js.getInt("i");
                item.name = js.getString("n");
                item.zipUrl = js.getString("z");
                item.version = js.getInt("v");
                item.previewUrl = js.getString("p");
                item.coverUrl = js.getString("cp");
                item.available = js.getInt("a") == 1 ? 1 : 0;
                item.recommended = js.optInt("r", 0) == 1 ? 1 : 0;
                item.md5 = js.getString("m");
                item.faceType = js.optInt("face", 0);

                items[i] = item;
            }
            
            return items;
        }

        @Override
        public void onFailure(HttpRequest req, JSONObject resp) {
            Logger.i("FilterManager", "error:" + resp);
            onUpdateFailed();
        }
    }

    /**
     * Returns at once if a refresh is already running. Otherwise it refreshes when the catalogue
     * is empty, an hour has passed since the last recorded update, or a forced update is pending.
     */
    public void requestUpdate() {
        
        if (updating) {
            return;
        }
        
        long lastUpdateTime = AppContext.getInstance().getAccount().getSettings().getLong(43, 0);
        boolean haveFilters = getFilterGroups().length != 0;
        
        // For example, a last update 30 minutes ago with groups loaded and no force flag sends
        // nothing.
        if (!haveFilters || System.currentTimeMillis() - lastUpdateTime >= 60 * 60 * 1000 || forceUpdate) {
            
            updating = true;
            
            // Sends the catalogue version last stored, so the server can report whether it
            // changed.
            int lastVer = AppContext.getInstance().getAccount().getSettings().getInt(42, 0);

            Map<String, Object> reqParams = new HashMap<>();
            reqParams.put("uid", AppContext.getInstance().getAccount().getUid());
            reqParams.put("token", AppContext.getInstance().getAccount().getToken());
            reqParams.put("beaufiltervr", String.valueOf(lastVer));

            HttpRequest req = new HttpRequest(ApiUrls.getChangeBeautyFilterUrl, reqParams, null);
            AppContext.getInstance().getHttpManager().send(req, new IndexUpdateCallback());
            
            // The force flag is cleared only once a request has actually been sent, so a call
            // blocked by the updating check keeps it for later.
            if (forceUpdate) {
                forceUpdate = false;
                AppContext.getInstance().getAccount().getSettings().setInt(84, 0);
            }
        }
    }
    
    /**
     * With succeed false, only the update time is recorded. Either way, updating is cleared so the
     * next refresh can start.
     */
    void onUpdateFinished(boolean succeed) {
        Logger.i("FilterManager", "updateSucceed, newVer: %d", pendingData.version);
        try {
            if (succeed) {
                // The file is written before the version key and before filterData changes. If
                // writing fails, the old version and catalogue remain in place.
                writeFilterFile(pendingData);
                AppContext.getInstance().getAccount().getSettings().setInt(42, pendingData.version);
                filterData = pendingData;
                if (listener != null) {
                    listener.onFilterDataUpdated();
                }
            }
            
            // Records the time on both paths, so requestUpdate waits another hour after a
            // same-version reply as well.
            AppContext.getInstance().getAccount().getSettings().setLong(43, System.currentTimeMillis());
            updating = false;
        } catch (Exception e) {
            Logger.e("FilterManager", "serialize to file failed, " + e.getMessage());
            // Any exception here, including a file write failure, goes through the failure path,
            // which also clears updating.
            onUpdateFailed();
        }
    }
    
    /**
     * Clears updating, records a back-dated update time, and notifies the listener.
     */
    void onUpdateFailed() {
        Logger.i("FilterManager", "updateFailed");
        updating = false;

        // Stores now minus 24 hours plus 1 hour, which is 23 hours ago. requestUpdate's one-hour
        // check therefore already passes, and the next call retries at once.
        AppContext.getInstance().getAccount().getSettings().setLong(43, System.currentTimeMillis() - 24 * 60 * 60 * 1000 + 60 * 60 * 1000);
        if (listener != null) {
            listener.onFilterDataUpdateFailed();
        }
    }

    /**
     * Builds a map from each of the three category names to the name of the selected filter in
     * that group, using the selection saved in config key 28.
     */
    public static HashMap<String, String> fillAllGroupNames(HashMap<String, String> nameMap) {
        if (nameMap == null) {
            nameMap = new HashMap<>();
        }

        String filterIdStr = AppContext.getInstance().getConfigStorage().getString(28);
        if (StringUtils.isEmpty(filterIdStr)) {
            nameMap.put("滤镜", "默认");
            nameMap.put("美颜", "默认");
            nameMap.put("美型", "默认");
        } else {
            String[] filterIdStrs = filterIdStr.split(";");
            // Processed in stored order, so if two selected ids share a group, the later one's
            // name wins.
            for (String filterIdName : filterIdStrs) {
                long filterId = StringUtils.parseLong(filterIdName);
                FilterInfo info = AppContext.getInstance().getFilterStorage().queryById(filterId);
                if (info != null) {
                    if (info.getGroupId() > 0 ) {
                        String groupName = "";
                        switch (info.getGroupId()) {
                            case 1:
                                groupName = "滤镜";
                                break;
                            case 2:
                                groupName = "美颜";
                                break;
                            case 3:
                                groupName = "美型";
                                break;

                            default:
                                break;
                        }

                        if (!StringUtils.isEmpty(groupName)) {
                            // When the filter has no name, its numeric id is used as text.
                            nameMap.put(groupName, StringUtils.isEmpty(info.getName())?String.valueOf(info.getId()):info.getName());
                        }
                    }
                }
            }
        }
        return nameMap;
    }

    /**
     * Same lookup as fillAllGroupNames, but over a given ';'-separated id string instead of the
     * saved selection.
     */
    public static HashMap<String, String> fillGroupNamesFrom(HashMap<String, String> nameMap, String filterIdStr) {
        if (nameMap == null) {
            nameMap = new HashMap<>();
        }

        if (StringUtils.isEmpty(filterIdStr)) {
            nameMap.put("滤镜", "默认");
            nameMap.put("美颜", "默认");
            nameMap.put("美型", "默认");
        } else {
            String[] filterIdStrs = filterIdStr.split(";");
            for (String filterIdName : filterIdStrs) {
                long filterId = StringUtils.parseLong(filterIdName);
                FilterInfo info = AppContext.getInstance().getFilterStorage().queryById(filterId);
                if (info != null) {
                    if (info.getGroupId() > 0 ) {
                        String groupName = "";
                        switch (info.getGroupId()) {
                            case 1:
                                groupName = "滤镜";
                                break;
                            case 2:
                                groupName = "美颜";
                                break;
                            case 3:
                                groupName = "美型";
                                break;

                            default:
                                break;
                        }

                        if (!StringUtils.isEmpty(groupName)) {
                            nameMap.put(groupName, StringUtils.isEmpty(info.getName())?String.valueOf(info.getId()):info.getName());
                        }
                    }
                }
            }
        }
        return nameMap;
    }

    /**
     * Returns a one-entry map for a single group id. Ids other than 1 to 3 leave the category
     * empty.
     */
    public static HashMap<String, String> getGroupNameMap(int groupId) {
        HashMap<String, String>  nameMap = new HashMap<>();
        String category = "";

        // Maps group ids 1, 2 and 3 to the three category names. Every other id keeps the empty
        // string.
        switch (groupId) {
            case 1:
                category = "滤镜";
                break;
            case 2:
                category = "美颜";
                break;
            case 3:
                category = "美型";
                break;

            default:
                break;
        }


        String filterIdStr = AppContext.getInstance().getConfigStorage().getString(28);
        if (StringUtils.isEmpty(filterIdStr)) {
            // With no saved selection, the category gets the default label even when the category
            // is empty.
            nameMap.put(category, "默认");
        } else {
            String[] filterIdStrs = filterIdStr.split(";");
            for (String filterIdName : filterIdStrs) {
                long filterId = StringUtils.parseLong(filterIdName);
                FilterInfo info = AppContext.getInstance().getFilterStorage().queryById(filterId);
                if (info != null) {
                    if (info.getGroupId() > 0 ) {
                        if (info.getGroupId() == groupId && !StringUtils.isEmpty(category)) {
                            nameMap.put(category, StringUtils.isEmpty(info.getName())?String.valueOf(info.getId()):info.getName());
                        }
                    }
                }
            }
        }

        return nameMap;
    }

    /**
     * Returns null when the filter is not in the database.
     */
    public static String getFilterName(long filterId) {
        FilterInfo info = AppContext.getInstance().getFilterStorage().queryById(filterId);
        return (info == null) ? null : info.getName();
    }

    /**
     * Returns the saved selection's id text for the group, exactly as stored. With no saved
     * selection, it falls back to the category list in key 158. Otherwise it returns an empty
     * string.
     */
    public static String getFilterIdByGroup(int groupId) {
        String filterIdName= "";
        String filterIdStr = AppContext.getInstance().getConfigStorage().getString(28);
        if (!StringUtils.isEmpty(filterIdStr)) {
            String[] filterIdStrs = filterIdStr.split(";");
            for (String ifilterIdName : filterIdStrs) {
                long filterId = StringUtils.parseLong(ifilterIdName);
                FilterInfo info = AppContext.getInstance().getFilterStorage().queryById(filterId);
                if (info != null) {
                    if (info.getGroupId() > 0 ) {
                        if (info.getGroupId() == groupId) {
                            return ifilterIdName;
                        }
                    }
                }
            }

        } else {
            // The fallback runs only when the saved selection is empty. A non-empty selection with
            // no match in this group returns "".
            FilterInfo info = getFilterInfoByGroup(groupId);
            if (info != null) {
                return String.valueOf(info.getId());
            }
        }


        return filterIdName;
    }

    /**
     * Uses the same lookup order as getFilterIdByGroup, but returns the version of the matching
     * filter as text.
     */
    public static String getFilterVersionByGroup(int groupId) {
        String versionStr = "";
        String filterIdStr = AppContext.getInstance().getConfigStorage().getString(28);
        if (!StringUtils.isEmpty(filterIdStr)) {
            String[] filterIdStrs = filterIdStr.split(";");
            for (String ifilterIdName : filterIdStrs) {
                long filterId = StringUtils.parseLong(ifilterIdName);
                FilterInfo info = AppContext.getInstance().getFilterStorage().queryById(filterId);
                if (info != null) {
                    if (info.getGroupId() > 0 ) {
                        if (info.getGroupId() == groupId) {
                            return String.valueOf(info.getVersion());
                        }
                    }
                }
            }

        } else {
            FilterInfo info = getFilterInfoByGroup(groupId);
            if (info != null) {
                return String.valueOf(info.getVersion());
            }
        }


        return versionStr;
    }

    /**
     * Scans the categoryIds that IndexUpdateCallback stored in key 158, and returns the first
     * filter found in the database that belongs to the group, or null.
     */
    public static FilterInfo getFilterInfoByGroup(int groupId) {
        String cateIdliststr = AppContext.getInstance().getAccount().getSettings().getString(158, "");
        String[] ids = cateIdliststr.split(";");
        for (String idstr : ids) {
            long filterId = StringUtils.parseLong(idstr);
            FilterInfo info = AppContext.getInstance().getFilterStorage().queryById(filterId);
            if (info != null) {
                if (info.getGroupId() > 0 ) {
                    if (info.getGroupId() == groupId) {
                        return info;
                    }
                }
            }
        }

        return null;
    }


    @Message
    public static class FilterItem {
        @Index(0)
        public int filterId;
        
        @Index(1)
        public String name;
        
        @Index(2)
        public String zipUrl;
        
        @Index(3)
        public int version;
        
        @Index(4)
        public String previewUrl;
        
        @Index(5)
        public String coverUrl;
        
        @Index(6)
        public String md5;
        
        @Index(7)
        public int recommended;

        @Index(8)
        public int available;

        //人脸类型
        @Index(9)
        @Optional
        public int faceType;
    }
    
    /**
     * filters is null in a group built from the index until ItemUpdateCallback fills it, or until
     * it is replaced by the current group.
     */
    @Message
    public static class FilterGroup {
        
        @Index(0)
        public int groupId;
        
        @Index(1)
        public String groupName;
        
        @Index(2)
        public String previewUrl;
        
        @Index(3)
        public String coverUrl;
        
        @Index(4)
        public int version;
        
        @Index(5)
        public FilterItem[] filters;

        @Index(6)
        public int recommended;

        @Index(7)
        public int categoryId;

        @Index(8)
        public int sortOrder;

        @Index(9)
        @Optional
        public int showType;

        @Index(10)
        @Optional
        public int type;
    }
    
    /**
     * The root object written to and read from the file. version is compared with the server's
     * catalogue version, and it is mirrored in settings key 42.
     */
    @Message
    public static class FilterData {

        @Index(0)
        public int version;
        
        @Index(1)
        public String urlPrefix;
        
        @Index(2)
        public FilterGroup[] groups;
    }
}

/*
 * Loads one effect type's locally cached effect list and tracks which effect groups the user has
 * already been reminded about. The constructor starts a background thread that runs loadEffects.
 * That method reads the msgpack file named by the matching EffectManager, falling back to an empty
 * list, and loads the per-group version map from settings. getEffects and getEffectData block in
 * waitLoaded until that load finishes. needsUpdate and recordVersion compare against and persist
 * the remembered group versions.
 */
package com.lemon.faceu.effect;

import com.lemon.faceu.common.database.EffectStorage;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EffectData {
    /**
     * Type 1 selects the inter-effect storage and any other value the normal one. File path and
     * preference keys come from the EffectManager singleton of the same type, which throws for
     * types other than 0 and 1.
     */
    public EffectData(int type) {
        this.type = type;
        if (type == 1) {
            effectStore = AppContext.getInstance().getInterEffectStorage();
        } else {
            effectStore = AppContext.getInstance().getEffectStorage();
        }

        filePath = EffectManager.getInstance(type).getFilePath();
        prefKeys = EffectManager.getInstance(type).getPrefKeys();

        // Loading runs off the caller's thread, so construction returns at once; readers must go
        // through waitLoaded before touching effectData.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadEffects();
            }
        }, "load_effect_" + type).start();

    }

    /**
     * A group needs attention only when the server flags it with remind 1 and its version differs
     * from the one last recorded. An unrecorded group counts as -1, so group 5 at version 2 with
     * remind 1 returns true until recordVersion is called for it.
     */
    public boolean needsUpdate(CameraEffectData.EffectGroup group) {
        Integer integer = localVersions.get(group.groupId);
        int version = integer == null ? -1 : integer;
        return (group.remind == 1) && (version != group.version);
    }

    /**
     * The whole map is re-serialized and stored on each call, so the setting always holds every
     * recorded group.
     */
    public void recordVersion(CameraEffectData.EffectGroup group) {
        localVersions.put(group.groupId, group.version);
        String val = mapToString(localVersions);
        AppContext.getInstance().getAccount().getSettings().setString(prefKeys.localVersionKey, val);
    }

    /**
     * Checking loaded under loadLock, which loadEffects also holds while setting it, means the
     * notifyAll cannot slip in between the check and the wait.
     */
    void waitLoaded() {
        synchronized (loadLock) {
            if (!loaded) {
                try {
                    loadLock.wait();
                } catch (InterruptedException e) {
                    Logger.e(TAG, "interrupt when wait finish");
                }
            }
        }
    }

    public CameraEffectData.EffectGroup[] getEffects() {
        waitLoaded();
        return effectData.groups;
    }

    public CameraEffectData.EffectList getEffectData() {
        waitLoaded();
        return effectData;
    }

    /**
     * Any read failure, including the version setting being 0 or less, leaves an empty list with
     * no groups. Callers then see zero effects rather than null.
     */
    void loadEffects() {
        try {
            effectData = readEffectFile();
            AppContext.getInstance().getAccount().getSettings().setInt(prefKeys.versionKey, effectData.version);

            Logger.i(TAG, "load effect struct from file");
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "can't load effect struct");
            AppContext.getInstance().getAccount().getSettings().getInt(prefKeys.versionKey, -1);
            effectData = new CameraEffectData.EffectList();
            effectData.effects = "";
            effectData.groups = new CameraEffectData.EffectGroup[0];
        }
        pendingVersions = parseVersionMap(AppContext.getInstance().getAccount().getSettings().getString(prefKeys.updateLaterKey));
        localVersions = parseVersionMap(AppContext.getInstance().getAccount().getSettings().getString(prefKeys.localVersionKey));
        // The flag is published and waiters are woken only after both version maps are assigned.
        synchronized (loadLock) {
            loaded = true;
            loadLock.notifyAll();
        }
    }

    /**
     * Produces "key:value;" pairs, for example {3:2, 7:5} gives "3:2;7:5;", which parseVersionMap
     * reads back.
     */
    String mapToString(Map<Integer, Integer> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : map.entrySet()) {
            sb.append(e.getKey())
                    .append(":")
                    .append(e.getValue())
                    .append(";");
        }

        return sb.toString();
    }

    /**
     * Empty or null input yields an empty map. Pieces without exactly one colon are skipped, and a
     * non-numeric key or value becomes -1, so "3:x;junk;7:5" gives {3:-1, 7:5}.
     */
    Map<Integer, Integer> parseVersionMap(String val) {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        if (!StringUtils.isEmpty(val)) {
            String[] strings = val.split(";");
            for (String s : strings) {
                String[] kv = s.split(":");
                if (kv.length == 2) {
                    int key = StringUtils.parseInt(kv[0], -1);
                    int v = StringUtils.parseInt(kv[1], -1);
                    map.put(key, v);
                }
            }
        }
        return map;
    }

    /**
     * A stored version of 0 or less means no list has ever been saved, so the file is not opened.
     * The class-level lock keeps reads by different instances from overlapping.
     */
    CameraEffectData.EffectList readEffectFile() throws IOException {
        synchronized (EffectData.class) {
            int ver = AppContext.getInstance().getAccount().getSettings().getInt(prefKeys.versionKey, -1);
            if (ver <= 0) {
                throw new IOException("no emoji data");
            }

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filePath));
            org.msgpack.MessagePack msgpack = new org.msgpack.MessagePack();
            CameraEffectData.EffectList list = msgpack.read(bis, CameraEffectData.EffectList.class);
            bis.close();
            return list;
        }
    }

    final String TAG = "EffectReadManager";
    CameraEffectData.EffectList effectData = null;

    CameraEffectData.PrefKeys prefKeys;
    EffectStorage effectStore;

    String filePath;
    Map<Integer, Integer> localVersions = new HashMap<>();
    Map<Integer, Integer> pendingVersions = new HashMap<>();

    final Object loadLock = new Object();
    volatile boolean loaded = false;

    int type;
}

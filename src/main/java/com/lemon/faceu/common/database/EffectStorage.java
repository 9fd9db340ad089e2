/*
 * Contract for a store of InterEffectInfo rows keyed by long id: single and bulk reads, saves,
 * batch inserts and updates, a cache reset, and listeners of the long-key cache.
 */
package com.lemon.faceu.common.database;

import com.lemon.faceu.common.storage.LongKeyCache;

import java.util.HashMap;
import java.util.List;

public interface EffectStorage {
    void addListener(int event, LongKeyCache.LongEventListener listener);

    void clearCache();

    boolean containsId(long id);

    HashMap<Long, InterEffectInfo> getAll();

    void insertAll(List<InterEffectInfo> list);

    InterEffectInfo getEffectInfo(long id);

    void removeListener(int event, LongKeyCache.LongEventListener listener);

    boolean save(InterEffectInfo interEffectInfo);

    void updateAll(List<InterEffectInfo> list);
}

/*
 * Reads and writes rows of the effects table through a shared PhotoDatabaseHelper. Per-id reads
 * are served from the parent LongKeyCache, and whole-table reads come from a map built on first
 * use. save, deleteEffect and the batch updates evict the ids they touch, so the next
 * getEffectInfo reloads from the database. save also tells listeners the id and dirty flags. Each
 * batch write runs in its own transaction. Every read builds fresh InterEffectInfo objects through
 * loadFromCursor and skips rows that fail to convert.
 */
package com.lemon.faceu.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Effect rows in the "effects" table, with two caches: per-id entries held by LongKeyCache and the
 * whole-table map built by getAll. Writes here evict per-id entries only; the getAll map changes
 * only through clearCache.
 */
@NBSInstrumented
public class EffectTableStorage extends LongKeyCache implements EffectStorage {

    /**
     * Null until the first getAll; clearCache sets it back to null.
     */
    private HashMap<Long, InterEffectInfo> effectsCache = null;
    /**
     * AppContext gives this same helper to the inter-effect and face-level storages as well. No
     * method here ever closes the databases it opens.
     */
    PhotoDatabaseHelper dbHelper;

    @Override
    public void addListener(int event, LongEventListener listener) {
        // This only passes the call to the parent's listener list; save is the only method in this
        // class that fires events.
        super.addListener(event, listener);
    }

    public EffectTableStorage(PhotoDatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    @Override
    public void removeListener(int event, LongEventListener listener) {
        super.removeListener(event, listener);
    }

    protected InterEffectInfo copyEffect(InterEffectInfo original) {
        // copyEntry sends the parent cache's untyped copy request to this typed copy constructor.
        return new InterEffectInfo(original);
    }

    @Override
    protected Object copyEntry(Object original) {
        return copyEffect((InterEffectInfo) original);
    }

    @Override
    public InterEffectInfo getEffectInfo(long id) {
        // A cached entry is returned without touching the database. A miss queries one row by id
        // and caches the result under the id read back from that row.
        InterEffectInfo effectInfo = (InterEffectInfo) getEntry(id);
        if (null != effectInfo) {
            return effectInfo;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Locale.ENGLISH keeps %d as ASCII digits; a locale with other digits would produce SQL
        // that no longer matches the id.
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d", "effects", "id", id);
        Cursor c = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        // No row, or a row that fails to convert, returns null and leaves the cache unchanged, so
        // the next call queries again.
        if (c.moveToFirst()) {
            effectInfo = new InterEffectInfo();
            try {
                effectInfo.loadFromCursor(c);
                putEntry(effectInfo.getId(), effectInfo);
            } catch (ConvertException e) {
                Logger.e("EffectStorage", "convert failed, "+e.getMessage());
                effectInfo = null;
            }
        } else {
            effectInfo = null;
        }
        c.close();

        return effectInfo;
    }

    /**
     * Reads the given ids in one query, e.g. {3, 7} gives "SELECT * FROM effects WHERE id IN
     * (3,7)". Each loaded row is also put into the per-id cache. The result is keyed by the id
     * narrowed to int; rows that fail to convert are left out.
     */
    public HashMap<Integer, InterEffectInfo> getEffectsByIds(long[] ids) {
        HashMap<Integer, InterEffectInfo> effectToUpdate = new HashMap<>();
        // An empty array returns the empty map before the database is opened.
        if (ids.length == 0) {
            return effectToUpdate;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String TABLE_NAME = "effects";
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ").append(TABLE_NAME).append(" WHERE ").append("id IN");
        // The opening parenthesis goes before the first id and the closing one after the last.
        // With a single id, for example {5}, both branches fire and the query ends in " (5)".
        for (int i = 0; i < ids.length; i++) {
            if (i == 0) {
                queryBuilder.append(" (");
            }
            queryBuilder.append(ids[i]);
            if (i != ids.length - 1) {
                queryBuilder.append(",");
            } else {
                queryBuilder.append(")");
            }
        }
        String sql = queryBuilder.toString();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        if (cursor.moveToFirst()) {
            do {
                InterEffectInfo effectInfo = new InterEffectInfo();
                try {
                    effectInfo.loadFromCursor(cursor);
                    putEntry(effectInfo.getId(), effectInfo);
                    // An id repeated in the array still matches its row only once, so it appears
                    // once in the map.
                    effectToUpdate.put((int) effectInfo.getId(), effectInfo);
                } catch (ConvertException e) {
                    Logger.e("EffectStorage", "CONVERT FAILED, " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return effectToUpdate;
    }

    /**
     * Full-table read that neither consults nor fills either cache.
     */
    public ArrayList<InterEffectInfo> getAllEffects() {
        // No cache is checked or filled; an empty table gives an empty list.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final String sql = String.format("SELECT * FROM %s", "effects");
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        ArrayList<InterEffectInfo> effectList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                InterEffectInfo effectInfo = new InterEffectInfo();
                try {
                    effectInfo.loadFromCursor(cursor);
                    effectList.add(effectInfo);
                } catch (ConvertException e) {
                    Logger.e("EffectStorage", "convert failed, " + e.getMessage());
                }
            } while (cursor.moveToNext());

        }
        cursor.close();

        return effectList;
    }

    @Override
    @Deprecated
    public boolean containsId(long id) {
        // Loads the whole table on first use.
        HashMap<Long, InterEffectInfo> map = getAll();
        return map.containsKey(id);
    }

    @Override
    public void updateAll(List<InterEffectInfo> infos) {
        // An empty list returns before the database is opened.
        if (infos.size() == 0) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One transaction for the whole list: any exception is logged, and endTransaction without
        // setTransactionSuccessful rolls back every update.
        db.beginTransaction();
        try {

        for (InterEffectInfo info : infos) {
                // Each update matches its row by id. An id with no row changes nothing and raises
                // no error, so the loop goes on to the next one.
                ContentValues values = info.toContentValues();
                String[] args = {String.valueOf(info.getId())};

                NBSSQLiteInstrumentation.update(db, "effects", values, "id=?", args);

                // Evicted before commit; after a rollback the entry is simply reloaded from the
                // database on the next read.
                this.evictEntry(info.getId());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.i("EffectStorage", "update effect info list error:" + e.toString());
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void insertAll(List<InterEffectInfo> infos) {
        if (infos.size() == 0) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Ids already inserted in this call, so a repeated id keeps only its first occurrence.
            // Existing rows are not updated and the per-id cache is not evicted.
            Set<Long> effects = new HashSet<>();
            for (InterEffectInfo info : infos) {
                if (!effects.contains(info.getId())) {
                    // The id is recorded before the insert, so any later item with the same id is
                    // skipped even if this insert does not add a row.
                    effects.add(info.getId());

                    ContentValues values = info.toContentValues();

                    NBSSQLiteInstrumentation.insert(db, "effects", null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.i("EffectStorage", "update effect info list error:" + e.toString());
        } finally {
            db.endTransaction();
        }
    }


    @Override
    public boolean save(InterEffectInfo info) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean result;

        // 查询数据库中是否已经存在
        boolean isExist;
        // Only the id column is selected because the query just tests whether the row exists.
        final String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=%d", "id", "effects", "id", info.getId());
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        isExist = cursor.moveToFirst();
        cursor.close();

        if (isExist) {
            ContentValues values = info.toContentValues();
            String[] args = {String.valueOf(info.getId())};
            // The result is true when the update changed at least one row, or when the insert
            // returned a row id other than -1.
            result = 0 !=  NBSSQLiteInstrumentation.update(db, "effects", values, "id=?", args);
        } else {
            ContentValues values = info.toContentValues();
            result = -1 !=  NBSSQLiteInstrumentation.insert(db, "effects", null, values);
        }

        // Evict before notifying so a listener that calls getEffectInfo reads the row just written.
        this.evictEntry(info.getId());

        // Event code 2 after updating an existing row, 0 after inserting a new one; both carry the
        // object's dirty flags.
        if (isExist) {
            notifyListeners(2, info.getId(), info.getDirtyFlags());
        } else {
            notifyListeners(0, info.getId(), info.getDirtyFlags());
        }

        return result;
    }

    /**
     * Sets every row whose downloaded value is 1 back to 0 and returns how many changed. The
     * per-id cache is not evicted.
     */
    public int resetDownloadState() {
        // Rows are matched by a downloaded value of 1 passed as a bound argument; rows with other
        // values are left alone.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("downloaded", 0);
        String[] args = {String.valueOf(1)};
        int ret = NBSSQLiteInstrumentation.update(db, "effects", values,
                "downloaded=?", args);
        Logger.i("EffectStorage", "update %d effect from downloading status to not download status", ret);
        return ret;
    }

    public ArrayList<InterEffectInfo> getDownloadedEffects() {
        // Like getAllEffects, this skips both caches and builds new objects; no match gives an
        // empty list.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only rows with downloaded equal to 3 and a positive use_time, largest use_time first.
        final String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d AND %s>0 ORDER BY %s DESC",
                "effects", "downloaded", 3,
                "use_time", "use_time");

        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);

        ArrayList<InterEffectInfo> effectList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                InterEffectInfo effectInfo = new InterEffectInfo();
                try {
                    effectInfo.loadFromCursor(cursor);
                    effectList.add(effectInfo);
                } catch (ConvertException e) {
                    Logger.e("EffectStorage", "convert failed, "+e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return effectList;
    }

    /**
     * The id is an int here while the cache uses long keys; evictEntry receives it widened, so it
     * removes the same entry.
     */
    public boolean deleteEffect(int effectId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] args = {String.valueOf(effectId)};
        // The return value counts deleted rows; it is also the number put in the log line.
        int ret = NBSSQLiteInstrumentation.delete(db, "effects", "id=?", args);

        Logger.i("EffectStorage", "delete use record from db, effectId: %s, ret: %d",
                effectId, ret);

        // Evicted whether or not a row was deleted; returns true only when at least one row went.
        this.evictEntry(effectId);
        return ret != 0;
    }

    @Override
    public HashMap<Long, InterEffectInfo> getAll() {
        // Every caller gets the same map object, so a change one caller makes to it is seen by all
        // of them until clearCache.
        if (null == effectsCache) {
            // 1000 is only an initial capacity; the map grows past it.
            effectsCache = new HashMap<>(1000);

            // Built once from a full-table query; each row is stored under its own id.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            final String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s ",
                    "effects");

            Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);

            if (cursor.moveToFirst()) {
                do {
                    InterEffectInfo effectInfo = new InterEffectInfo();
                    try {
                        effectInfo.loadFromCursor(cursor);
                        effectsCache.put(effectInfo.getId(), effectInfo);
                    } catch (ConvertException e) {
                        Logger.e("EffectStorage", "convert failed, "+e.getMessage());
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            return effectsCache;
        } else {
            return effectsCache;
        }
    }

    public void updateDownloadState(List<Integer> effectToUpdate, int downloaded) {
        // An empty list returns before the database is opened.
        if (effectToUpdate.size() == 0) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // One shared template object, so every listed id receives the same ContentValues.
        InterEffectInfo info = new InterEffectInfo();
        info.setDownloaded(downloaded);
        try {

            for (Integer effectId : effectToUpdate) {
                ContentValues values = info.toContentValues();
                String[] args = {String.valueOf(effectId)};

                NBSSQLiteInstrumentation.update(db, "effects", values, "id=?", args);

                // Each id is evicted right after its update. If a later update throws, the
                // transaction rolls back but those entries stay evicted, which only costs a
                // reload.
                this.evictEntry(effectId);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.i("EffectStorage", "update effect info list error:" + e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the getAll map is dropped; entries in the per-id cache stay until they are evicted.
     */
    @Override
    public void clearCache() {
        // The next getAll rebuilds the map from the database.
        effectsCache = null;
    }

}

/*
 * Stores effect rows in the inter_effects table of PhotoDatabaseHelper and keeps two separate
 * caches over them. getEffectInfo uses the per-id LongKeyCache entries and fills them on a miss,
 * while getAll lazily builds its own HashMap of every row and returns that same map until
 * clearCache sets it back to null. The write methods evict per-id entries but never reset the
 * getAll map. Each batch method runs in one transaction, so an exception anywhere rolls back the
 * whole batch and is only logged.
 */
package com.lemon.faceu.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.storage.LongKeyCache;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@NBSInstrumented
public class InterEffectStorage extends LongKeyCache implements EffectStorage {
    /**
     * Map built by getAll; null means it has not been loaded since construction or the last
     * clearCache.
     */
    private HashMap<Long, InterEffectInfo> effectCache = null;
    PhotoDatabaseHelper dbHelper;

    @Override
    protected Object copyEntry(Object o) {
        return copyEffect((InterEffectInfo) o);
    }

    public InterEffectStorage(PhotoDatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    @Override
    public void addListener(int event, LongKeyCache.LongEventListener listener) {
        super.addListener(event, listener);
    }

    @Override
    public void removeListener(int event, LongKeyCache.LongEventListener listener) {
        super.removeListener(event, listener);
    }

    /**
     * Checks the per-id cache first and queries only on a miss. A row that fails conversion is
     * logged and yields null without being cached, so the next call queries again.
     */
    @Override
    public InterEffectInfo getEffectInfo(long id) {
        InterEffectInfo effectInfo = (InterEffectInfo) this.getEntry(id);

        if (effectInfo == null) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d", "inter_effects", "id", id);
            Cursor c;

            if (!(db instanceof SQLiteDatabase)) {
                c = db.rawQuery(sql, null);
            } else {
                c = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
            }
            if (c.moveToFirst()) {
                effectInfo = new InterEffectInfo();
                try {
                    effectInfo.loadFromCursor(c);
                    putEntry(effectInfo.getId(), effectInfo);
                } catch (ConvertException e) {
                    Logger.e("InterEffectStorage", "convert failed, " + e.getMessage());
                    effectInfo = null;
                }
            }

            c.close();
        }

        return effectInfo;
    }

    /**
     * Answers from the full getAll map, so the first call loads every row, and rows written after
     * that map was built are not seen until clearCache.
     */
    @Override
    @Deprecated
    public boolean containsId(long id) {
        return this.getAll().containsKey(id);
    }

    /**
     * Updates each effect by id with only the columns in its toContentValues; an id with no row
     * updates zero rows and is not inserted. An empty list returns before the database is opened.
     */
    @Override
    public void updateAll(List<InterEffectInfo> effects) {
        if (effects.size() == 0) {
            return;
        }

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Iterator iterator = effects.iterator();

            while(iterator.hasNext()) {
                InterEffectInfo effectInfo = (InterEffectInfo)iterator.next();

                ContentValues values = effectInfo.toContentValues();
                String whereClause = "id=?";
                String[] whereArgs = new String[]{String.valueOf(effectInfo.getId())};
                if (!(db instanceof SQLiteDatabase)) {
                    db.update("inter_effects", values, whereClause, whereArgs);
                } else {
                    NBSSQLiteInstrumentation.update(db, "inter_effects", values, whereClause, whereArgs);
                }

                // Evicted inside the loop, so entries stay dropped even if a later row throws and
                // the transaction rolls back.
                this.evictEntry(effectInfo.getId());
            }

            // Reached only if every update ran without throwing; otherwise endTransaction discards
            // all of them.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.i("InterEffectStorage", "update effect info list error:" + e.toString());
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Inserts each id once: later duplicates in the list are skipped so the first occurrence wins,
     * e.g. ids 5, 7, 5 insert rows 5 and 7. There is no existence check against the table and no
     * cache entry is evicted.
     */
    @Override
    public void insertAll(List<InterEffectInfo> effects) {
        if (effects.size() == 0) {
            return;
        }

        SQLiteDatabase  db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            Set<Long> newIDSet = new HashSet();
            Iterator iterator = effects.iterator();

            while(iterator.hasNext()) {
                InterEffectInfo effectInfo = (InterEffectInfo)iterator.next();
                if (!newIDSet.contains(effectInfo.getId())) {
                    newIDSet.add(effectInfo.getId());
                    ContentValues values = effectInfo.toContentValues();
                    if (!(db instanceof SQLiteDatabase)) {
                        db.insert("inter_effects", null, values);
                    } else {
                        NBSSQLiteInstrumentation.insert(db, "inter_effects", null, values);
                    }
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.i("InterEffectStorage", "update effect info list error:" + e.toString());
        } finally {
            db.endTransaction();
        }

    }

    /**
     * An id lookup picks update or insert; the result is true if rows changed or the insert
     * returned a row id other than -1. Listeners get event 2 for an update or 0 for an insert,
     * here always with -1 as the third argument instead of dirty flags.
     */
    @Override
    public boolean save(InterEffectInfo effectInfo) {
        boolean isExist = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=%d", new Object[]{"id", "inter_effects", "id", effectInfo.getId()});
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(sql, null);
        } else {
            cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        }
        if (cursor.moveToFirst()) {
            isExist = true;
        }
        cursor.close();
        boolean ret = false;
        long rows;
        if (isExist) {
            ContentValues values = effectInfo.toContentValues();
            String whereClause = "id=?";
            String[] whereArgs = new String[]{String.valueOf(effectInfo.getId())};
            if (!(db instanceof SQLiteDatabase)) {
                rows = (long)db.update("inter_effects", values, whereClause, whereArgs);
            } else {
                rows = (long)NBSSQLiteInstrumentation.update(db, "inter_effects", values, whereClause, whereArgs);
            }
            ret = rows != 0L;
        } else {
            ContentValues values = effectInfo.toContentValues();
            long ver;
            if (!(db instanceof SQLiteDatabase)) {
                ver = db.insert("inter_effects", null, values);
            } else {
                ver = NBSSQLiteInstrumentation.insert(db, "inter_effects", null, values);
            }
            ret = -1L != ver;
        }
        this.evictEntry(effectInfo.getId());
        if (isExist) {
            this.notifyListeners(2, effectInfo.getId(), -1);
        } else {
            this.notifyListeners(0, effectInfo.getId(), -1);
        }

        return ret;
    }

    /**
     * Clears downloaded on each row where it is 1 and returns the number of rows changed.
     */
    public int resetDownloadState() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("downloaded", 0);
        String where = "downloaded=?";
        String[] args = new String[]{String.valueOf(1)};
        int ret;
        if (!(db instanceof SQLiteDatabase)) {
            ret = db.update("inter_effects", values, where, args);
        } else {
            ret = NBSSQLiteInstrumentation.update(db, "inter_effects", values, where, args);
        }

        Logger.i("InterEffectStorage", "update %d effect from downloading status to not download status", ret);
        return ret;
    }

    /**
     * Returns only effects with use_time above 0, highest use_time first, and an empty list rather
     * than null when none match. Rows that fail conversion are logged and skipped, and neither
     * cache is filled.
     */
    public ArrayList<InterEffectInfo> getRecentlyUsed() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s>0 ORDER BY %s DESC", new Object[]{"inter_effects", "use_time", "use_time"});
        Cursor c;
        if (!(db instanceof SQLiteDatabase)) {
            c = db.rawQuery(sql, null);
        } else {
            c = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        }

        ArrayList<InterEffectInfo> effectArr = new ArrayList();
        if (c.moveToFirst()) {
            do {
                InterEffectInfo effectInfo = new InterEffectInfo();

                try {
                    effectInfo.loadFromCursor(c);
                    effectArr.add(effectInfo);
                } catch (ConvertException e) {
                    Logger.e("InterEffectStorage", "convert failed, " + e.getMessage());
                }
            } while(c.moveToNext());
        }

        c.close();
        return effectArr;
    }

    /**
     * Deletes the whole row for the id, not just its use time, then evicts its cached entry;
     * returns true when at least one row was removed.
     */
    public boolean deleteUseRecord(int effectId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String where = "id=?";
        String[] args = new String[]{String.valueOf(effectId)};
        int ret;
        if (!(db instanceof SQLiteDatabase)) {
            ret = db.delete("inter_effects", where, args);
        } else {
            ret = NBSSQLiteInstrumentation.delete(db, "inter_effects", where, args);
        }

        Logger.i("InterEffectStorage", "delete use record from db, effectId: %s, ret: %d", effectId, ret);
        this.evictEntry((long)effectId);
        return ret != 0;
    }

    /**
     * Loads every row once into a map keyed by effect id, where a later row with the same id
     * replaces an earlier one and rows that fail conversion are skipped. The returned map is the
     * cache itself, so a caller's changes to it persist until clearCache.
     */
    @Override
    public HashMap<Long, InterEffectInfo> getAll() {
        if (this.effectCache == null) {
            this.effectCache = new HashMap(1000);
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s ", new Object[]{"inter_effects"});
            Cursor c;
            if (!(db instanceof SQLiteDatabase)) {
                c = db.rawQuery(sql, null);
            } else {
                c = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
            }
            if (c.moveToFirst()) {
                do {
                    InterEffectInfo effectInfo = new InterEffectInfo();
                    try {
                        effectInfo.loadFromCursor(c);
                        this.effectCache.put(effectInfo.getId(), effectInfo);
                    } catch (ConvertException e) {
                        Logger.e("InterEffectStorage", "convert failed, " + e.getMessage());
                    }
                } while(c.moveToNext());
            }

            c.close();
            return this.effectCache;
        } else {
            return this.effectCache;
        }
    }

    @Override
    public void clearCache() {
        this.effectCache = null;
    }

    protected InterEffectInfo copyEffect(InterEffectInfo from) {
        return new InterEffectInfo(from);
    }
}

/*
 * Stores and caches photo album rows of the photoalbum table, keyed by a locally assigned long id.
 * The constructor reads the largest stored localid, and nextLocalId hands out ids above it, so
 * each insert made through this class gets a new key. Rows loaded from the database are put into
 * the LongKeyCache base with putEntry, and writes evict affected keys and call notifyListeners.
 * Queries and writes go through NBSSQLiteInstrumentation when the handle is an SQLiteDatabase,
 * except getLatestDateAdded, which calls rawQuery directly.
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@NBSInstrumented
public class PhotoStorage extends LongKeyCache {

    /**
     * Highest local id handed out so far. The constructor seeds it from the table, and only
     * nextLocalId advances it.
     */
    long maxLocalId = 0L;
    PhotoAlbumHelper dbHolder;

    @Override
    protected Object copyEntry(Object info) {
        return clonePhoto((EffectInfo) info);
    }

    public PhotoStorage(PhotoAlbumHelper holder) {
        dbHolder = holder;

        SQLiteDatabase database = dbHolder.getWritableDatabase();
        String sql = String.format(Locale.ENGLISH, "select max(%s) from %s", "localid", "photoalbum");
        Cursor cursor;
        if (!(database instanceof SQLiteDatabase)) {
            cursor = database.rawQuery(sql, null);
        } else {
            cursor = NBSSQLiteInstrumentation.rawQuery(database, sql, null);
        }

        // For example, a stored maximum of 41 leaves maxLocalId at 41, so the next insert gets 42.
        if (cursor.moveToFirst()) {
            maxLocalId = cursor.getLong(0);
        }

        cursor.close();
        Logger.i("PhotoStorage", "init photo storage, max local id: " + maxLocalId);
    }

    public void addListener(int events, LongEventListener listener) {
        super.addListener(events, listener);
    }

    public void removeListener(int events, LongEventListener listener) {
        super.removeListener(events, listener);
    }

    /**
     * The cache is checked first. On a miss the row is loaded by localid and cached under the
     * local id read back from that row.
     */
    public EffectInfo getPhoto(long localId) {
        EffectInfo info = (EffectInfo) getEntry(localId);
        if (info != null) {
            return info;
        }

        SQLiteDatabase database = dbHolder.getReadableDatabase();
        // The id is formatted with %d, so only a number can reach the SQL text.
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d", "photoalbum", "localid", localId);
        Cursor cursor;
        if (!(database instanceof SQLiteDatabase)) {
            cursor = database.rawQuery(sql, null);
        } else {
            cursor = NBSSQLiteInstrumentation.rawQuery(database, sql, null);
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // If conversion fails, the method returns null and caches nothing. With no matching row it
        // also returns null.
        info = new EffectInfo();
        try {
            info.readFromCursor(cursor);
            putEntry(info.getLocalId(), info);
        } catch (ConvertException e) {
            Logger.e("PhotoStorage", "convert failed, " + e.getMessage());
            info = null;
        }

        cursor.close();
        return info;
    }

    public boolean addFacePhoto(EffectInfo info) {
        SQLiteDatabase database = dbHolder.getWritableDatabase();
        // The id is taken before the insert, so it is used up even if the insert fails.
        info.setLocalId(nextLocalId());
        ContentValues values = info.toContentValues();
        long ret;
        if (!(database instanceof SQLiteDatabase)) {
            ret = database.insert("photoalbum", null, values);
        } else {
            ret = NBSSQLiteInstrumentation.insert(database, "photoalbum", null, values);
        }
        // SQLiteDatabase.insert reports failure by returning -1 rather than by throwing.
        boolean bSucc = (-1 != ret);
        if (bSucc) {
            // Any cached entry under the new id is dropped, and listeners are notified with event
            // 0 and that local id.
            evictEntry(info.getLocalId());
            notifyListeners(0, info.getLocalId(), -1);
        }

        return bSucc;
    }

    public void addPhotos(List<EffectInfo> infolist) {
        if (infolist == null || infolist.size() == 0) {
            return;
        }

        SQLiteDatabase database = dbHolder.getWritableDatabase();
        // All inserts share one transaction. An exception before setTransactionSuccessful rolls
        // back the whole batch. A row whose insert only returns -1 is skipped while the others
        // commit. Unlike addFacePhoto, this neither evicts cache entries nor notifies listeners.
        database.beginTransaction();
        try {
            for (EffectInfo info : infolist) {
                info.setLocalId(nextLocalId());
                ContentValues values = info.toContentValues();
                if (!(database instanceof SQLiteDatabase)) {
                    database.insert("photoalbum", null, values);
                } else {
                    NBSSQLiteInstrumentation.insert(database, "photoalbum", null, values);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.i("PhotoStorage", "update photo info list error:" + e.toString());
        } finally {
            database.endTransaction();
        }
    }

    public void deletePhotos(List<EffectInfo> infolist) {
        HashSet<Integer> effectIdSet = new HashSet<>();
        SQLiteDatabase database = dbHolder.getWritableDatabase();
        // A null list throws inside the try, which is caught and logged, and the transaction ends
        // without being marked successful.
        database.beginTransaction();
        try {
            for (EffectInfo info : infolist) {
                // Every local id is evicted, but rows are deleted by id, once per distinct id. For
                // example, two entries with id 5 and local ids 8 and 9 evict both keys and issue
                // one DELETE, which removes every row with id 5.
                evictEntry(info.getLocalId());
                if (effectIdSet.contains(info.getId())) {
                    continue;
                }

                effectIdSet.add(info.getId());
                String selection = "id=?";
                String[] selectionArgs = {String.valueOf(info.getId())};
                if (!(database instanceof SQLiteDatabase)) {
                    database.delete("photoalbum", selection, selectionArgs);
                } else {
                    NBSSQLiteInstrumentation.delete(database, "photoalbum", selection, selectionArgs);
                }
            }
            database.setTransactionSuccessful();
            // Listeners hear event 1 with key 0 only after every delete in the loop has run
            // without an exception.
            notifyListeners(1, 0L, -1);
        } catch (Exception e) {
            Logger.i("PhotoStorage", "delete photo info list error:" + e.toString());
        } finally {
            database.endTransaction();
        }
    }

    public void markPhotosDeleted(List<Integer> infolist) {
        SQLiteDatabase database = dbHolder.getWritableDatabase();
        database.beginTransaction();
        try {
            for (Integer id : infolist) {
                // The update values are whatever toContentValues yields for a new EffectInfo with
                // only isDelete set. They are written to every row matching each id.
                EffectInfo info = new EffectInfo();
                info.setIsDelete(1);
                ContentValues values = info.toContentValues();
                String selection = "id=?";
                String[] selectionArgs = {String.valueOf(id)};
                if (!(database instanceof SQLiteDatabase)) {
                    database.update("photoalbum", values, selection, selectionArgs);
                } else {
                    NBSSQLiteInstrumentation.update(database, "photoalbum", values, selection, selectionArgs);
                }
            }
            database.setTransactionSuccessful();
            notifyListeners(1, 0L, -1);
        } catch (Exception e) {
            Logger.i("PhotoStorage", "remark photo delete error:" + e.toString());
        } finally {
            database.endTransaction();
        }
    }

    public List<EffectInfo> getAllPhotos() {
        SQLiteDatabase database = dbHolder.getWritableDatabase();
        // Returns only rows with haveface 1 and isdelete 0, newest savetime first.
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d AND %s=%d ORDER BY %s DESC", "photoalbum", "haveface", 1, "isdelete", 0, "savetime");
        Cursor cursor;
        if (!(database instanceof SQLiteDatabase)) {
            cursor = database.rawQuery(sql, null);
        } else {
            cursor = NBSSQLiteInstrumentation.rawQuery(database, sql, null);
        }
        List<EffectInfo> photoList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                EffectInfo info = new EffectInfo();
                try {
                    info.readFromCursor(cursor);
                    putEntry(info.getLocalId(), info);
                    photoList.add(info);
                } catch (ConvertException e) {
                    Logger.e("PhotoStorage", "get all photo failed, CursorConvertException: " + e.toString());
                    // A conversion failure stops the scan. The rows already read are still
                    // returned and stay cached.
                    break;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return photoList;
    }

    public List<EffectInfo> getDeletedPhotos() {
        SQLiteDatabase database = dbHolder.getWritableDatabase();
        // Selects soft-deleted rows, whatever their haveface value, in no set order.
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d", "photoalbum", "isdelete", 1);
        Cursor cursor;
        if (!(database instanceof SQLiteDatabase)) {
            cursor = database.rawQuery(sql, null);
        } else {
            cursor = NBSSQLiteInstrumentation.rawQuery(database, sql, null);
        }
        List<EffectInfo> photoList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                EffectInfo info = new EffectInfo();
                try {
                    info.readFromCursor(cursor);
                    putEntry(info.getLocalId(), info);
                    photoList.add(info);
                } catch (ConvertException e) {
                    Logger.e("PhotoStorage", "get all photo failed, CursorConvertException: " + e.toString());
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return photoList;
    }

    public HashSet<Integer> getPhotoIds() {
        SQLiteDatabase db = dbHolder.getWritableDatabase();
        // Reads and caches every row, deleted or not, just to collect ids. Rows that share an id
        // collapse into one set element.
        String sql = String.format("SELECT * FROM %s", "photoalbum");
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(sql, null);
        } else {
            cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        }

        HashSet<Integer> photoIdSet = new HashSet<>();

        if (cursor.moveToFirst()) {
            do {
                EffectInfo info = new EffectInfo();
                try {
                    info.readFromCursor(cursor);
                    putEntry(info.getLocalId(), info);
                    photoIdSet.add(info.getId());
                } catch (ConvertException e) {
                    Logger.e("PhotoStorage", "get all photo failed, CursorConvertException: " + e.toString());
                    break;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return photoIdSet;
    }

    public long getMinFaceSaveTime() {
        // Smallest savetime among rows with haveface 1, whatever their isdelete value.
        String sql = String.format(Locale.ENGLISH, "SELECT min(%s) FROM (SELECT %s FROM %s WHERE %s=%d)"
                , "savetime", "savetime", "photoalbum", "haveface", 1);

        SQLiteDatabase db = dbHolder.getReadableDatabase();
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(sql, null);
        } else {
            cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        }

        // Stays 0 when the cursor returns no row.
        long ret = 0L;

        if (cursor.moveToFirst()) {
            ret = cursor.getLong(0);
        }

        cursor.close();
        return ret;
    }

    /**
     * The newest save time (the album's date added) of the stored photos, 0 when none is stored.
     */
    public long getLatestDateAdded() {
        SQLiteDatabase db = dbHolder.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT max(savetime) FROM photoalbum", null);
        long ret = 0L;
        if (cursor.moveToFirst()) {
            ret = cursor.getLong(0);
        }
        cursor.close();
        return ret;
    }

    /**
     * Synchronized so that callers on different threads never receive the same id. The
     * pre-increment returns the new value.
     */
    synchronized long nextLocalId() {
        return ++maxLocalId;
    }


    protected EffectInfo clonePhoto(EffectInfo info) {
        return new EffectInfo(info);
    }
}

/*
 * Stores StoryInfo rows in the tb_stories table, keeps them in the inherited long-keyed cache, and
 * notifies registered listeners after single-row writes. Local ids are assigned in memory: the
 * constructor reads the table's largest id and nextLocalId() counts up from there, so inserts
 * never ask the database for an id. Reads by local id go through the cache first, and every method
 * that loads a row stores it in the cache. save and updateStatus evict the id they wrote, while
 * bulk status updates and deletes work on the database alone.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.Locale;

@NBSInstrumented
public class StoriesStorage extends LongKeyCache {

    /**
     * Largest local id handed out so far; after construction only nextLocalId() changes it.
     */
    long maxLocalId = 0;
    FaceuDbOpenHelper dbHelper;

    public StoriesStorage(FaceuDbOpenHelper dbOpenHelper) {
        dbHelper = dbOpenHelper;

        // Runs once at construction: if the largest stored id is 41, the first insert through save
        // gets 42.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String strSql = String.format(Locale.ENGLISH, "select max(%s) from %s", "id", "tb_stories");
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, strSql, null);
        if (cursor.moveToFirst()) {
            maxLocalId = cursor.getLong(0);
        }

        cursor.close();
        Logger.i("StoriesStorage", "init msg storage, max local id: " + maxLocalId);
    }

    /**
     * Delegates to the inherited listener registry; listeners hear the notifyListeners calls from
     * save and updateStatus.
     */
    public void addCallback(final int feature, LongEventListener callback) {
        super.addListener(feature, callback);
    }

    public void removeCallback(int feature, LongEventListener callback) {
        super.removeListener(feature, callback);
    }

    /**
     * Upserts by the pair story_id and send_uid: an existing row is updated in place under its id,
     * otherwise a new local id is assigned and the row inserted. Only fields whose setters were
     * called are written, because toContentValues follows the dirty flags. Returns the local id,
     * or -1 when the update changed no row or the insert failed; in either case the cache entry is
     * evicted and listeners are notified, with 2 for an update and 0 for an insert.
     */
    public long save(StoryInfo storyInfo) {
        boolean isSave = false;
        long lRet = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String strSql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=%d AND %s=?", "id", "tb_stories",
                "story_id", storyInfo.getStoryId(), "send_uid");
        // send_uid is bound as a query argument, while story_id is formatted into the SQL as a
        // number.
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, strSql, new String[]{String.valueOf(storyInfo.getSendUid())});
        if (cursor.moveToFirst()) {
            isSave = true;
            // setLocalId also marks id dirty, so the update below rewrites id with the same value.
            storyInfo.setLocalId(cursor.getLong(0));
        }

        cursor.close();

        // The update targets the id just found, which has been copied into the caller's StoryInfo.
        if (isSave) {
            ContentValues contentValues = storyInfo.toContentValues();
            String whereClause = "id=?";
            String[] whereArgs = new String[]{String.valueOf(storyInfo.getLocalId())};
            int nRet = NBSSQLiteInstrumentation.update(db, "tb_stories", contentValues, whereClause, whereArgs);
            if (0 != nRet) {
                lRet = 1;
            } else {
                lRet = 0;
            }
        } else {
            // Assigned before toContentValues so the inserted row carries the new id; the insert's
            // return value is checked only for -1.
            storyInfo.setLocalId(nextLocalId());

            ContentValues values = storyInfo.toContentValues();
            long lId = NBSSQLiteInstrumentation.insert(db, "tb_stories", null, values);
            if (-1 == lId) {
                lRet = 0;
            } else {
                lRet = 1;
            }
        }
        // drop the cached copy so the next read reloads it from the database
        evictEntry(storyInfo.getLocalId());

        if(isSave){
            notifyListeners(2, storyInfo.getLocalId(), -1);
        }else{
            notifyListeners(0, storyInfo.getLocalId(), -1);
        }


        // lRet only ever holds 0 or 1 here, so the cast loses nothing.
        if ((int) lRet == 0) {
            return -1;
        }
        return storyInfo.getLocalId();
    }

    /**
     * Cache first; on a miss it reads the row by local id and caches it. Returns null when no row
     * exists or the row fails to convert, and a failed conversion is not cached.
     */
    public StoryInfo getStory(long localId) {
        StoryInfo info = (StoryInfo) getEntry(localId);
        if (null != info) {
            return info;
        }
        String strSql = String.format(Locale.ENGLISH, "select * from %s where %s=%d", "tb_stories",
                "id", localId);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, strSql, null);
        if (cursor.moveToFirst()) {
            info = new StoryInfo();

            try {
                info.readFromCursor(cursor);
                putEntry(info.getLocalId(), info);
            } catch (ConvertException ex) {
                Logger.e("StoriesStorage", "get story info failed!", ex);
                info = null;
            }
        }
        cursor.close();
        return info;
    }

    /**
     * Returns the first matching row only.
     */
    public StoryInfo findStory(String sendUid, long storyId) {
        // Always queries the database without a cache lookup, but stores a row it reads
        // successfully in the cache, as getStory does.
        StoryInfo info = null;
        String strSql = String.format(Locale.ENGLISH, "select * from %s where %s=? and %s=%d", "tb_stories",
                "send_uid", "story_id", storyId);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, strSql, new String[]{String.valueOf(sendUid)});
        if (cursor.moveToFirst()) {
            info = new StoryInfo();

            try {
                info.readFromCursor(cursor);
                putEntry(info.getLocalId(), info);
            } catch (ConvertException ex) {
                Logger.e("StoriesStorage", "get story info failed!", ex);
                info = null;
            }
        }
        cursor.close();
        return info;
    }


    /**
     * Writes only id and status, because the fresh StoryInfo has just those two dirty bits (0x01 |
     * 0x10 = 0x11); the same 0x11 is passed to listeners as the third argument.
     */
    public boolean updateStatus(long localId, int status) {
        StoryInfo info = new StoryInfo();
        info.setLocalId(localId);
        info.setStatus(status);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = info.toContentValues();

        String whereClause = "id=?";
        String[] whereArgs = new String[]{String.valueOf(localId)};
        int nRet = NBSSQLiteInstrumentation.update(db, "tb_stories", values, whereClause, whereArgs);

        evictEntry(localId);

        // Listeners are notified whether or not a row matched; only the return value tells the
        // caller that a row changed.
        notifyListeners(2, localId, info.getDirtyFlags());
        return nRet == 0 ? false : true;

    }


    /**
     * Sets status 4 on every row sent by this uid and returns the number of rows changed; cache
     * entries and listeners are left as they are.
     */
    public int setStatusBySender(String sender) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StoryInfo info = new StoryInfo();
        info.setStatus(4);

        ContentValues values = info.toContentValues();

        String[] whereArgs = new String[]{sender};
        return NBSSQLiteInstrumentation.update(db, "tb_stories", values, "send_uid=?", whereArgs);
    }

    /**
     * Removes every row at status 4, the value setStatusBySender writes, and returns the number
     * removed.
     */
    public int deleteDeletedStories(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] whereArgs = new String[]{String.valueOf(4)};
        return NBSSQLiteInstrumentation.delete(db, "tb_stories", "status=?", whereArgs);
    }


    /**
     * The inner query takes this sender's count highest story ids and the outer one returns the
     * smallest of them. With ids 10, 20, 30, 40 and count 2, it picks 40 and 30 and returns 30.
     */
    public long getMinStoryIdOfRecent(String sendUid, int count) {
        String strSql = String.format(Locale.ENGLISH, "SELECT min(%s) FROM (SELECT %s FROM %s WHERE %s=? ORDER BY %s DESC LIMIT %d)", "story_id",
                "story_id", "tb_stories", "send_uid", "story_id", count);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, strSql, new String[]{String.valueOf(sendUid)});

        long lMinId = 0;
        if (cursor.moveToFirst()) {
            lMinId = cursor.getLong(0);
        }
        cursor.close();
        return lMinId;
    }

    /**
     * True only when the first count stories after storyId, in ascending story_id order, all exist
     * and all have status 3. With count 3 and next statuses 3, 3, 1 the match is 2, so false; with
     * only two later stories the match is at most 2, so also false; count 0 gives LIMIT 0, a match
     * of 0, and true.
     */
    public boolean hasExpectedCountAfter(String sendUid, long storyId, int count) {
        // SELECT count(status) FROM (SELECT status FROM tb_stories WHERE send_uid='requestor' and story_id>12 ORDER BY story_id ASC LIMIT expectCount) WHERE status=3
        String strSql = String.format(Locale.ENGLISH,
                "SELECT count(%s) FROM (SELECT %s FROM %s WHERE %s=? AND %s>%d ORDER BY %s ASC LIMIT " + count + ") WHERE %s=%d", "status",
                "status", "tb_stories", "send_uid", "story_id", storyId, "story_id", "status", 3);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, strSql, new String[]{String.valueOf(sendUid)});

        long matched = 0;
        if (cursor.moveToFirst()) {
            matched = cursor.getLong(0);
        }
        cursor.close();
        return count == matched;
    }

    /**
     * Returns one story from this sender with story_id above storyId, or null, and caches it when
     * it converts.
     */
    public StoryInfo getNextStory(String sendUid, long storyId) {
        String strSql = String.format(Locale.ENGLISH, "select * from %s where (%s=?) and (%s > %d) LIMIT 1", "tb_stories",
                "send_uid", "story_id", storyId);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, strSql, new String[]{String.valueOf(sendUid)});

        StoryInfo info = null;
        if (cursor.moveToFirst()) {
            info = new StoryInfo();

            try {
                info.readFromCursor(cursor);
                putEntry(info.getLocalId(), info);
            } catch (ConvertException ex) {
                Logger.e("StoriesStorage", "get story info failed!", ex);
                info = null;
            }
        }
        cursor.close();
        return info;
    }

    /**
     * Sums burn_time over this sender's stories with story_id above storyId; later burn times of 5
     * and 7 give 12.
     */
    public long sumBurnTimeAfter(String sendUid, long storyId) {
        String strSql = String.format(Locale.ENGLISH, "select sum(%s) from %s where (%s=?) and (%s>%d)", "burn_time", "tb_stories",
                "send_uid", "story_id", storyId);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, strSql, new String[]{String.valueOf(sendUid)});

        long sumTime = 0;
        if (cursor.moveToFirst()) {
            sumTime = cursor.getLong(0);
        }

        cursor.close();
        return sumTime;
    }


    /**
     * Moves every row at status 1 back to status 0 and returns the number changed; cache entries
     * are not touched.
     */
    public int resetPendingStories() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StoryInfo info = new StoryInfo();
        info.setStatus(0);

        ContentValues values = info.toContentValues();

        String[] whereArgs = new String[]{String.valueOf(1)};
        return NBSSQLiteInstrumentation.update(db, "tb_stories", values, "status=?", whereArgs);
    }

    /**
     * Same as resetPendingStories, but for rows at status 3.
     */
    public int resetFinishedStories() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StoryInfo info = new StoryInfo();
        info.setStatus(0);

        ContentValues values = info.toContentValues();

        String[] whereArgs = new String[]{String.valueOf(3)};
        return NBSSQLiteInstrumentation.update(db, "tb_stories", values, "status=?", whereArgs);
    }



    /**
     * Synchronized so concurrent inserts cannot get the same id; the counter lives only in this
     * object and is seeded once in the constructor.
     */
    synchronized long nextLocalId() {
        maxLocalId++;

        return maxLocalId;
    }

    /**
     * Only drops the helper reference; after this, any call that reaches the database throws
     * NullPointerException, while cache hits in getStory still return.
     */
    public void close() {
        dbHelper = null;
    }

    protected StoryInfo cloneStory(final StoryInfo info) {
        return new StoryInfo(info);
    }

    /**
     * Returns a new StoryInfo built by the copy constructor, so it starts with dirty flags of 0.
     */
    @Override
    protected Object copyEntry(Object store) {
        return cloneStory((StoryInfo) store);

    }
}

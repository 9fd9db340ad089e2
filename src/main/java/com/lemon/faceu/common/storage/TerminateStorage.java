/*
 * Stores typed terminate events in the faceu_statistics_terminate table. saveEvent is the combined
 * write path: it replaces the content of a row found by an earlier id, or inserts a new row, and
 * returns the id the caller should keep. findById, findAll, deleteById and countEvents read and
 * trim the table. Failures in insert, update and lookup are logged and reported through return
 * values instead of being thrown.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;

@NBSInstrumented
public class TerminateStorage extends StringKeyCache {
    public static final String TAG = TerminateStorage.class.getSimpleName();
    private StatisticsDbHelper helper;

    /**
     * Cache copy hook; delegates to processEvent.
     */
    @Override
    protected Object copyEntry(Object o) {
        return processEvent((TerminateEvent) o);
    }

    public TerminateStorage(StatisticsDbHelper helper) {
        this.helper = helper;
    }

    /**
     * Returns the new row id, or -1 when the insert fails or throws; an exception is logged.
     */
    public long insertEvent(TerminateEvent event) {
        long id = -1;
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            ContentValues values = event.toContentValues();
            if (!(db instanceof SQLiteDatabase)) {
                id = db.insert("faceu_statistics_terminate", null, values);
            } else {
                id = NBSSQLiteInstrumentation.insert(db, "faceu_statistics_terminate", null, values);
            }
            if (id != -1) {
                Logger.i(TAG, "insert new event, event value: %s", event.getEventContent());
            }
        } catch (Exception e) {
            Logger.e(TAG, "insert Terminate Transaction|Exception:" + e.toString());
        }
        return id;
    }

    /**
     * A negative id is rejected without touching the database. Returns true only when a row was
     * removed.
     */
    public boolean deleteById(long argId) {
        boolean result = false;
        if (argId >= 0) {
            SQLiteDatabase db = helper.getWritableDatabase();
            String[] arg = new String[]{
                    String.valueOf(argId)};
            int affectedCount;
            if (!(db instanceof SQLiteDatabase)) {
                affectedCount = db.delete("faceu_statistics_terminate", "tern_event_id =? ", arg);
            } else {
                affectedCount = NBSSQLiteInstrumentation.delete(db, "faceu_statistics_terminate",
                        "tern_event_id =? ", arg);
            }
            result = affectedCount != 0;
        }
        return result;
    }

    /**
     * Changes only event_content of the row matched on tern_event_id; an exception during the
     * update is logged.
     */
    public boolean updateContent(long id, String content) {
        boolean result = false;
        int affectedRowCount = -1;
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("event_content", content);
            String whereClause = "tern_event_id=?";
            String[] whereArgs = new String[]{String.valueOf(id)};
            if (!(db instanceof SQLiteDatabase)) {
                affectedRowCount = db.update("faceu_statistics_terminate", values, whereClause, whereArgs);
            } else {
                affectedRowCount = NBSSQLiteInstrumentation.update(db, "faceu_statistics_terminate",
                        values, whereClause, whereArgs);
            }
        } catch (Exception e) {
            Logger.e(TAG, "update Terminate Transaction|Exception:" + e.toString());
        }
        result = affectedRowCount != 0;
        return result;
    }

    /**
     * An id of -1 returns null without a query. A match is read from the first cursor position; no
     * match returns null, and any exception is logged and yields null.
     */
    public TerminateEvent findById(long id) {
        if (-1 == id) {
            return null;
        }
        TerminateEvent result = null;
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor;
        try {
            String[] args = new String[]{
                    String.valueOf(id)};
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.rawQuery("select * from faceu_statistics_terminate where tern_event_id =? ", args);
            } else {
                cursor = NBSSQLiteInstrumentation.rawQuery(db,
                        "select * from faceu_statistics_terminate where tern_event_id =? ", args);
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new TerminateEvent();
                result.readFromCursor(cursor);
                cursor.close();
                return result;
            }
        } catch (Exception e) {
            Logger.e(TAG, "query Terminate Transaction|Exception:" + e.toString());
            return null;
        }
        cursor.close();
        return result;
    }

    /**
     * Reads every row of the table with no filter or ordering; conversion errors are printed.
     */
    public ArrayList<TerminateEvent> findAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.query("faceu_statistics_terminate", null, null, null, null, null, null);
        } else {
            cursor = NBSSQLiteInstrumentation.query(db, "faceu_statistics_terminate",
                    null, null, null, null, null, null);
        }
        ArrayList<TerminateEvent> list = new ArrayList<TerminateEvent>();
        TerminateEvent event;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                event = new TerminateEvent();
                try {
                    event.readFromCursor(cursor);
                    list.add(event);
                    cursor.moveToNext();
                } catch (ConvertException e) {
                    e.printStackTrace();
                    cursor.close();
                }
            }
        }
        cursor.close();
        return list;
    }

    protected TerminateEvent processEvent(TerminateEvent event) {
        return null;
    }


    /**
     * Synchronized so that the lookup and the following write of one save can't interleave with
     * another save on the same storage. If old_tern_id finds a row, its content is replaced and
     * that id is returned; otherwise the event is inserted and the new id is returned. For
     * example, old_tern_id -1 skips the lookup, goes straight to insert, and returns the fresh row
     * id.
     */
    public synchronized long saveEvent(TerminateEvent event, long old_tern_id) {
        if (TextUtils.isEmpty(event.toString())) {
            return -1;
        }

        TerminateEvent old_tern_event = findById(old_tern_id);
        if (null != old_tern_event) {
            if (updateContent(old_tern_event.getId(), event.getEventContent())) {
                return old_tern_event.getId();
            }
        } else {
            long tern_id = insertEvent(event);
            if (tern_id != -1) {
                return tern_id;
            }
        }

        // Reached when the update reports no change or the insert returns -1; the caller keeps the
        // id it passed in.
        return old_tern_id;
    }

    public long countEvents() {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery("select count(*) from faceu_statistics_terminate", null);
        } else {
            cursor = NBSSQLiteInstrumentation.rawQuery(db,
                    "select count(*) from faceu_statistics_terminate", null);
        }
        // The count(*) query yields one row, and column 0 holds the number of terminate rows.
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }
}

/*
 * Stores statistics events in the faceu_statistics table. It inserts single events, reads a
 * bounded batch, counts rows, and deletes every row up to a given id. All database calls use the
 * helper's writable database, routed through the instrumentation wrapper when the handle is an
 * SQLiteDatabase.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class StatisticsStorage extends StringKeyCache {
    public static final String TAG = StatisticsStorage.class.getSimpleName();
    private StatisticsDbHelper helper;

    /**
     * Cache copy hook; delegates to processEvent.
     */
    @Override
    protected Object copyEntry(Object o) {
        return processEvent((StatisticsEvent)o);
    }

    public StatisticsStorage(StatisticsDbHelper helper) {
        this.helper = helper;
    }

    protected StatisticsEvent processEvent(StatisticsEvent event) {
        return null;
    }

    /**
     * Writes only the columns the event marked dirty, which in practice is event_value. Returns
     * true when the insert returned a row id and false when it returned -1.
     */
    public boolean insertEvent(StatisticsEvent event) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = event.toContentValues();
        long id;
        if (!(db instanceof SQLiteDatabase)) {
            id = db.insert("faceu_statistics", null, values);
        } else {
            id = NBSSQLiteInstrumentation.insert(db, "faceu_statistics", null, values);
        }
        boolean result = id != -1;
        if (result) {
            Logger.d(TAG, "insert new event, event value: %s", event.getEventValue());
        }
        return result;
    }

    /**
     * A negative id skips the database and returns 0. Otherwise every row with event_id at or
     * below argId is removed; for example, 10 deletes whichever of ids 1 to 10 remain, and the
     * count is returned.
     */
    public int deleteEventsUpTo(long argId) {
        int affectedCount = 0;
        if (argId >= 0) {
            SQLiteDatabase db = helper.getWritableDatabase();
            String[] arg = new String[]{
                    String.valueOf(argId)};
            if (!(db instanceof SQLiteDatabase)) {
                affectedCount = db.delete("faceu_statistics", "event_id <= ?", arg);
            } else {
                affectedCount = NBSSQLiteInstrumentation.delete(db, "faceu_statistics",
                        "event_id <= ?", arg);
            }
            Logger.d(TAG, "deleteEvents success:" + affectedCount);
        }
        return affectedCount;
    }

    /**
     * The limit string "0,count" asks for at most count rows starting at offset 0, with no
     * ordering clause. An empty result returns the empty list; exceptions are printed and whatever
     * was already collected is returned.
     */
    public List<StatisticsEvent> queryEvents(int count) {
        List<StatisticsEvent> list = new ArrayList<StatisticsEvent>();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            String limit = "0," + count;
            Cursor cursor;
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query("faceu_statistics", null, null, null, null, null, null, limit);
            } else {
                cursor = NBSSQLiteInstrumentation.query(db, "faceu_statistics", null,
                        null, null, null, null, null, limit);
            }

            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                StatisticsEvent event = null;
                // The loop is bounded by the cursor's row count, and each successful read advances
                // the cursor by one row.
                for (int i = 0; i < cursor.getCount(); i++) {
                    event = new StatisticsEvent();
                    try {
                        event.readFromCursor(cursor);
                        list.add(event);
                        cursor.moveToNext();
                    } catch (ConvertException e) {
                        e.printStackTrace();
                        cursor.close();
                    }
                }
            } else {
                return list;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The count(*) query always returns exactly one row, so moveToFirst and column 0 give the
     * total number of rows.
     */
    public long countEvents() {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery("select count(*) from faceu_statistics", null);
        } else {
            cursor = NBSSQLiteInstrumentation.rawQuery(db,
                    "select count(*) from faceu_statistics", null);
        }
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }
}

/*
 * Reads and writes rows of the filter table through FilterDbHelper on top of the LongKeyCache base
 * keyed by filter id. Lookups go straight to the database and hand each loaded row to putEntry;
 * save picks update or insert by first checking for the id, then evicts the entry and notifies
 * listeners with the filter's dirty flags. Each database call goes through the instrumentation
 * wrapper whenever db is an SQLiteDatabase, which holds for any non-null handle.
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

import java.util.Locale;

@NBSInstrumented
public class FilterStorage extends LongKeyCache {
    FilterDbHelper dbHelper;

    /**
     * Gives the base cache its way to duplicate an entry, through FilterInfo's copy constructor.
     */
    @Override
    protected Object copyEntry(Object o) {
        return copyFilter((FilterInfo) o);
    }

    public FilterStorage(FilterDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void addListener(int event, LongKeyCache.LongEventListener listener) {
        super.addListener(event, listener);
    }

    public void removeListener(int event, LongKeyCache.LongEventListener listener) {
        super.removeListener(event, listener);
    }

    /**
     * Always queries the database without reading the cache first. Only the first matching row is
     * used; if conversion fails the error is logged and null is returned, so null means no row or
     * an unreadable row. The id goes into the SQL through %d, so only digits reach the statement.
     */
    public FilterInfo queryById(long id) {
        FilterInfo filterInfo = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d", "filter", "id", id);

        Cursor c;

        if (!(db instanceof SQLiteDatabase)) {
            c = db.rawQuery(sql, null);
        } else {
            c = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        }
        if (c.moveToFirst()) {
            filterInfo = new FilterInfo();
            try {
                filterInfo.loadFromCursor(c);
                this.putEntry(filterInfo.getId(), filterInfo);
            } catch (ConvertException e) {
                Logger.e("FilterStorage", "convert failed, " + e.getMessage());
                filterInfo = null;
            }
        }

        c.close();
        return filterInfo;
    }

    /**
     * Drops every cached row, so the next reads come from the database.
     */
    public void reload() {
        clearEntries();
    }

    /**
     * Returns true when the update touched at least one row or the insert returned a row id other
     * than -1.
     */
    public boolean save(FilterInfo filterInfo) {
        boolean isExist = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=%d", "id", "filter", "id", filterInfo.getId());
        
        Cursor c;

        if (!(db instanceof SQLiteDatabase)) {
            c = db.rawQuery(sql, null);
        } else {
            c = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        }
        if (c.moveToFirst()) {
            isExist = true;
        }
        c.close();

        boolean ret = false;
        if (isExist) {
            ContentValues values = filterInfo.toContentValues();
            String whereClause = "id=?";
            String[] whereArgs = new String[]{
                String.valueOf(filterInfo.getId())
            };

            int rows;
            if (!(db instanceof SQLiteDatabase)) {
                rows = db.update("filter", values, whereClause, whereArgs);
            } else {
                rows = NBSSQLiteInstrumentation.update(db, "filter", values, whereClause, whereArgs);
            }
            ret = rows != 0;

        } else {
            ContentValues values = filterInfo.toContentValues();
            long ver;
            if (!(db instanceof SQLiteDatabase)) {
                ver = db.insert("filter", null, values);
            } else {
                ver = NBSSQLiteInstrumentation.insert(db, "filter", null, values);
            }
            ret = -1L != ver;
        }

        // The entry is evicted whether or not the write succeeded, so the next read goes to the
        // database. Listeners get event 2 for an existing row and event 0 for a new one, both
        // keyed by filter id.
        evictEntry(filterInfo.getId());
        if (isExist) {
            notifyListeners(2, filterInfo.getId(), filterInfo.getDirtyFlags());
        } else {
            notifyListeners(0, filterInfo.getId(), filterInfo.getDirtyFlags());
        }

        return ret;
    }

    /**
     * Sets downloaded back to 0 on each row where it is 1 and logs how many rows changed; rows
     * with other values are left alone.
     */
    public void resetDownloadStatus() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        
        int ret;
        ContentValues values = new ContentValues();
        values.put("downloaded", 0);

        String where = "downloaded=?";
        String[] args = new String[]{
            String.valueOf(1)
        };

        if (!(db instanceof SQLiteDatabase)) {
            ret = db.update("filter", values, where, args);
        } else {
            ret = NBSSQLiteInstrumentation.update(db, "filter", values, where, args);
        }

        Logger.i("FilterStorage", "update %d filter from downloading status to not download status", ret);

    }

    protected FilterInfo copyFilter(FilterInfo from) {
        return new FilterInfo(from);
    }
}

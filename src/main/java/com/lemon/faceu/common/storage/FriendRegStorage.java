/*
 * Stores new-friend registration records in the friendreg table and notifies listeners after each
 * write. Unlike the other storages it never reads or fills its long-keyed cache: inserts, the full
 * listing, the count and the bulk delete all go straight to the database. Notifications carry -1
 * as both key and flags, since no single record is named. close nulls the helper, so calls made
 * after it throw NullPointerException.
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
import java.util.Locale;

@NBSInstrumented
public class FriendRegStorage extends LongKeyCache<FriendRegInfo> {

    FaceuDbOpenHelper dbHelper;

    public void addObserver(int event, LongEventListener listener){
        super.addListener(event, listener);
    }

    public void removeObserver(int event, LongEventListener listener){
        super.removeListener(event, listener);
    }


    public FriendRegStorage(FaceuDbOpenHelper helper){
        dbHelper = helper;
    }

    public void close(){
        dbHelper = null;
    };

    /**
     * Returns the row id from SQLiteDatabase.insert, or -1 on failure; listeners get event 0
     * either way.
     */
    public long insert(FriendRegInfo info){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = info.toContentValues();
        long ret = (!(db instanceof SQLiteDatabase)?db.insert("friendreg", null, values):NBSSQLiteInstrumentation.insert(db, "friendreg", null, values));

        notifyListeners(0, -1, -1);
        Logger.i("FriendRegStorage", "new register friend insert");

        return ret;
    }

    /**
     * Parses every row into a new list; a row that fails conversion aborts the whole listing with
     * a RuntimeException instead of being skipped.
     */
    public List<FriendRegInfo> queryAll(){
        List<FriendRegInfo> ret = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(Locale.ENGLISH,"select * from %s", "friendreg");
        Cursor c = (!(db instanceof SQLiteDatabase)?db.rawQuery(sql, null):NBSSQLiteInstrumentation.rawQuery(db,sql,null));
        if(c.moveToFirst()){
            do {
                FriendRegInfo info = new FriendRegInfo();
                try {
                    info.fromCursor(c);
                    ret.add(info);
                } catch (ConvertException e) {
                    throw  new RuntimeException("CursorConvertException on getallinfo, " + e.getMessage());
                }
            } while(c.moveToNext());
        }
        c.close();

        return ret;
    }

    public int deleteAll(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The where clause "1" matches every row, so SQLiteDatabase.delete empties the table and
        // returns the number of rows removed; listeners then get event 1.
        int ret = (!(db instanceof SQLiteDatabase)?db.delete("friendreg", "1", null):NBSSQLiteInstrumentation.delete(db, "friendreg", "1", null));
        notifyListeners(1, -1, -1);
        return ret;
    }

    /**
     * Returns the row count from count(*), or 0 if the cursor has no row.
     */
    public int count() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = String.format(Locale.ENGLISH, "select count(*) from %s", "friendreg");
        Cursor c = (!(db instanceof SQLiteDatabase)?db.rawQuery(query, null):NBSSQLiteInstrumentation.rawQuery(db,query,null));
        int ret = 0;
        if(c.moveToFirst()){
            ret = c.getInt(0);
        }
        c.close();
        return ret;
    }

    @Override
    protected FriendRegInfo copyEntry(FriendRegInfo entry){
        return copy(entry);
    }
    protected FriendRegInfo copy(FriendRegInfo info){
        return new FriendRegInfo(info);
    }
}

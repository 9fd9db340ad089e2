/*
 * Keeps friend-application records in the applyFriend table, keyed by uid, with a string-keyed
 * cache in front of reads. Reads check the cache first and fill it from the table on a miss or
 * during a full listing. save and deleteModContact remove the affected cache entry, and then
 * notify listeners with event 0 after an insert, 1 after a delete and 2 after an update. Every
 * call goes through the helper given to the constructor, so close must come last; once it nulls
 * the helper, later calls throw NullPointerException.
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
public class ApplyFriendStorage extends StringKeyCache<ModContactInfo> {

    /**
     * The source of the database for every call; it is set by the constructor and nulled by close.
     */
    FaceuDbOpenHelper dbHelper;

    public ApplyFriendStorage(FaceuDbOpenHelper helper){
        dbHelper = helper;
    }

    public void close(){
        dbHelper = null;
    };

    public void addObserver(int event, StringEventListener listener){
        addListener(event, listener);
    }

    public void removeObserver(int event, StringEventListener listener){
        removeListener(event, listener);
    }

    public void save(ModContactInfo info){
        // Picks the listener event: it stays false when a row with this uid already exists
        // (update, event 2) and becomes true on the insert path (event 0).
        boolean insert = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Probes for an existing row so that save acts as an upsert: a match is updated in place,
        // and no match inserts a new row.
        String query = String.format(Locale.ENGLISH, "select * from %s where %s=?",
                "applyFriend", "uid");
        String[] queryArgs = {String.valueOf(info.getUid())};
        Cursor c = (!(db instanceof SQLiteDatabase)?db.rawQuery(query, queryArgs):NBSSQLiteInstrumentation.rawQuery(db,query,queryArgs));
        if(c.moveToFirst()){
            ContentValues values = info.toContentValues();
            String where = "uid=?";
            String args[] = new String[1];
            args[0] = info.getUid();
            // Writes the values from info.toContentValues() to the matching rows; ret is the
            // number of rows changed and is only logged.
            int ret = (!(db instanceof SQLiteDatabase)?db.update("applyFriend", values, where, args):NBSSQLiteInstrumentation.update(db, "applyFriend",values,where,args));
            Logger.i("FriendsStorage", "update ret:%d, uid:%s, accepttype:%d", ret, info.getUid(), info.getAcceptType());
        } else {
            insert = true;
            ContentValues values = info.toContentValues();
            // ret is the new row id, or -1 if the insert failed; it is only logged, so a failed
            // insert still evicts the cache entry and sends event 0.
            long ret = (!(db instanceof SQLiteDatabase)?db.insert("applyFriend", null, values):NBSSQLiteInstrumentation.insert(db, "applyFriend", null, values));
            Logger.i("FriendsStorage", "insert ret:%d, uid:%s, accepttype:%d", ret, info.getUid(), info.getAcceptType());
        }

        c.close();
        // The cached copy is dropped so the next getModContact rereads the saved row.
        evictEntry(info.getUid());

        // Listeners receive this object's dirty flags, so they can tell which fields were set on
        // it.
        notifyListeners(insert ? 0 : 2, info.getUid(), info.getDirtyFlags());
    }

    public boolean deleteModContact(String uid){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = "uid=?";
        String[] args = new String[1];
        args[0] = uid;
        int ret = (!(db instanceof SQLiteDatabase)?db.delete("applyFriend", where, args):NBSSQLiteInstrumentation.delete(db, "applyFriend", where, args));
        Logger.i("FriendsStorage", "delete applyrecord from db, uid: %s, ret: %d", uid, ret);

        // Eviction and the event-1 notice, with flags -1, happen even when no row matched; only
        // the return value reports whether anything was deleted.
        evictEntry(uid);
        notifyListeners(1, uid, -1);
        return ret != 0;
    }

    /**
     * Loads every row and caches each parsed entry under its uid. Rows that fail conversion are
     * logged and left out, and an empty table yields an empty list.
     */
    public List<ModContactInfo> getModContactList(){
        List<ModContactInfo> ret = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = String.format(Locale.ENGLISH,"select * from %s", "applyFriend");
        Cursor c = (!(db instanceof SQLiteDatabase)?db.rawQuery(sql, null):NBSSQLiteInstrumentation.rawQuery(db,sql,null));
        if(c.moveToFirst()){
            do {
                ModContactInfo info = new ModContactInfo();
                try {
                    info.readFromCursor(c);
                    putEntry(info.getUid(), info);
                    Logger.i("FriendsStorage", "getapplyrecord name:%s, accept type:%d", info.getNickname(), info.getAcceptType());
                    ret.add(info);
                } catch (ConvertException e) {
                    Logger.e("FriendsStorage", "CursorConvertException e, " + e.getMessage());
                }
            } while(c.moveToNext());
        }
        c.close();
        Logger.i("FriendsStorage", "count: " + ret.size());

        return ret;
    }

    /**
     * Returns the cached entry if there is one. Otherwise it reads the row by uid, caches it and
     * returns it, or returns null when no row exists or conversion fails.
     */
    public ModContactInfo getModContact(String uid){
        ModContactInfo ret = getEntry(uid);
        if(ret == null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String query = String.format(Locale.ENGLISH, "select * from %s where %s=?",
                    "applyFriend", "uid");
            String[] queryArgs = {String.valueOf(uid)};
            Cursor c = (!(db instanceof SQLiteDatabase) ? db.rawQuery(query, queryArgs) : NBSSQLiteInstrumentation.rawQuery(db, query, queryArgs));
            if (c.moveToFirst()) {
                ret = new ModContactInfo();
                try {
                    ret.readFromCursor(c);
                    putEntry(ret.getUid(), ret);
                } catch (ConvertException e) {
                    Logger.e("FriendsStorage", "CursorConvertException e, " + e.getMessage());
                    // Cleared so that a partly filled object is never returned; it was never
                    // cached, because putEntry runs only after readFromCursor succeeds.
                    ret = null;
                }

            }

            c.close();
        }
        return ret;
    }

    /**
     * Counts the rows whose read column is 0; a cursor with no row yields 0.
     */
    public int countUnread(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query = String.format(Locale.ENGLISH, "select count(*) from %s where %s=%d",
                "applyFriend", "read", 0);
        Cursor c = (!(db instanceof SQLiteDatabase)?db.rawQuery(query, null):NBSSQLiteInstrumentation.rawQuery(db,query,null));
        int ret = 0;
        if(c.moveToFirst()){
            ret = c.getInt(0);
        }
        c.close();
        return ret;
    }

    /**
     * Sets read to 1 on every row where it is 0, in a single update statement.
     */
    public void markAllRead(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("read", 1);
        String where = "read" + "=?";
        String args[] = new String[1];
        args[0] = String.valueOf(0);
        if (!(db instanceof SQLiteDatabase)) {
            db.update("applyFriend", values, where, args);
        } else {
            NBSSQLiteInstrumentation.update(db, "applyFriend", values, where, args);
        }
        // The event carries an empty uid and flags 256 instead of one row's uid and dirty flags,
        // because many rows may change at once.
        notifyListeners(2, "", 256);
        Logger.i("FriendsStorage", "read all apply info");
    }

    /**
     * Returns a new ModContactInfo built from the entry through copy; the cache base class decides
     * when this is called.
     */
    @Override
    protected ModContactInfo copyEntry(ModContactInfo entry){
        return copy(entry);
    }
    protected ModContactInfo copy(ModContactInfo info){
        return new ModContactInfo(info);
    }

}

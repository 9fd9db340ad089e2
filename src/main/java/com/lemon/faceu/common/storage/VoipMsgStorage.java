/*
 * Keeps voip message rows in the voip_msg table, with a LongKeyCache keyed by voip_msg_id. The
 * constructor reads the highest stored id and nextLocalId counts up from it, so each insert gets
 * its id here rather than from the database. getVoipInfo reads through the cache, while
 * getVoipInfoByGroupId always queries the table and leaves the cache alone.
 */
package com.lemon.faceu.common.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.Locale;

@NBSInstrumented
public class VoipMsgStorage extends LongKeyCache<VoipMsgInfo> {
    FaceuDbOpenHelper dbHelper;
    /**
     * Last id handed out, seeded in the constructor from max(voip_msg_id).
     */
    long maxLocalId = 0;
    @Override
    protected VoipMsgInfo copyEntry(VoipMsgInfo info) {
        return copyInfo(info);
    }

    public VoipMsgStorage(FaceuDbOpenHelper openHelper) {
        dbHelper = openHelper;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String getMaxLocalId = String.format(Locale.ENGLISH, "select max(%s) from %s",
                VoipMsgStorage.VoipMsgStorageInfo.FORMAT.voip_msg_id, VoipMsgStorage.VoipMsgStorageInfo.FORMAT.TABLE);

        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, getMaxLocalId, null);
        // Seeds the counter: with ids up to 9 stored, the first insert gets 10.
        if (cursor.moveToFirst()) {
            maxLocalId = cursor.getLong(0);
        }
        cursor.close();
        Logger.i("VoipMsgStorage", "init video storage, max local id: " + maxLocalId);
    }


    public long insertVoipInfo(VoipMsgInfo info) {
        // The id is taken before the write, so a failed insert still uses it up.
        info.setVoipMsgId(nextLocalId());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long ret = NBSSQLiteInstrumentation.insert(db, VoipMsgStorageInfo.FORMAT.TABLE, null, info.toContentValues());
        // evictEntry is called here instead of putEntry, so only getVoipInfo fills the cache for
        // an id.
        evictEntry(info.getVoipMsgId());

        notifyListeners(0, info.getVoipMsgId(), 65535);
        // Returns the new id, or -1 when the insert returns -1.
        return -1 == ret ? -1 : info.getVoipMsgId();
    }

    /**
     * Binds the group id as a query argument and reads only the first matching row; the result is
     * never cached. Returns null when nothing matches or conversion fails.
     */
    public VoipMsgInfo getVoipInfoByGroupId(String conversationId) {
        String sql = String.format(Locale.ENGLISH, "select * from %s where %s=?",
                VoipMsgStorage.VoipMsgStorageInfo.FORMAT.TABLE, VoipMsgStorage.VoipMsgStorageInfo.FORMAT.group_id);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, new String[]{String.valueOf(conversationId)});
        VoipMsgInfo info = null;
        if (cursor.moveToFirst()) {
            info = new VoipMsgInfo();
            try {
                info.fromCursor(cursor);
            } catch (ConvertException e) {
                info = null;
                Logger.e("VoipMsgStorage","getVoipInfobyGroupId failed");
            }
        }

        cursor.close();
        return info;
    }

    public VoipMsgInfo getVoipInfo(long voipMsgId) {
        VoipMsgInfo info = getEntry(voipMsgId);
        if (null != info) {
            return info;
        }

        String sql = String.format(Locale.ENGLISH, "select * from %s where %s=%d",
                VoipMsgStorage.VoipMsgStorageInfo.FORMAT.TABLE, VoipMsgStorage.VoipMsgStorageInfo.FORMAT.voip_msg_id, voipMsgId);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        if (cursor.moveToFirst()) {
            info = new VoipMsgInfo();
            try {
                info.fromCursor(cursor);
                // Cached only after the row converts fully.
                putEntry(voipMsgId, info);
            } catch (ConvertException e) {
                Logger.e("VoipMsgStorage", "getVoipInfo failed, " + e.getMessage());
                info = null;
            }
        }

        cursor.close();
        return info;
    }

    /**
     * Later calls that reach the database must not follow close, since dbHelper is then null.
     */
    public void close() {
        dbHelper = null;
    }

    /**
     * Synchronized, so concurrent inserts never get the same id.
     */
    synchronized long nextLocalId() {
        ++maxLocalId;
        return maxLocalId;
    }

    protected VoipMsgInfo copyInfo(VoipMsgInfo src) {
        return new VoipMsgInfo(src);
    }

    /**
     * Table and column names shared by this storage's SQL and by VoipMsgInfo's cursor and
     * ContentValues mapping, so a rename here changes both sides.
     */
    public static class VoipMsgStorageInfo {
        public static final class FORMAT {
            public static final String TABLE = "voip_msg";
            public static final String voip_msg_id =    "voip_msg_id";
            public static final String group_id =       "group_id";
            public static final String room_id =        "room_id";
            public static final String version =        "version";
            public static final String extra_data =     "extra_data";
        }
    }
}

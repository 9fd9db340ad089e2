package com.lemon.faceu.common.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;

/**
 * The account's chat messages, rows of the "message" table keyed by msgLocalId.
 */
public class MessageInfoStorage extends LongKeyCache<MsgInfo> {
    private static final String TAG = "MessageInfoStorage";

    FaceuDbOpenHelper dbHelper;

    public MessageInfoStorage(FaceuDbOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void close() {
        dbHelper = null;
    }

    @Override
    protected MsgInfo copyEntry(MsgInfo info) {
        return new MsgInfo(info);
    }

    /**
     * The largest server id stored, 0 when there is no message.
     */
    public long getMaxSvrId() {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select max(msgSrvId) from message", null);
        long maxSvrId = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return maxSvrId;
    }

    public int getMessageCount(String talkerId) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select count(*) from message where talkerId=?",
                new String[]{talkerId});
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * The newest message of the talker, -1 when there is none.
     */
    public long getLastLocalId(String talkerId) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "select msgLocalId from message where talkerId=? order by createTime desc, msgLocalId desc limit 1",
                new String[]{talkerId});
        long localId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return localId;
    }

    /**
     * The newest message of the talker with one of the types, the given isSend and one of the
     * statuses; -1 when there is none.
     */
    public long findLatestLocalId(String talkerId, int[] msgTypes, int isSend, int[] statuses) {
        StringBuilder sql = new StringBuilder("select msgLocalId from message where talkerId=? and isSend=?");
        String[] args = new String[2 + msgTypes.length + statuses.length];
        args[0] = talkerId;
        args[1] = String.valueOf(isSend);
        int i = 2;
        sql.append(" and msgType in (");
        for (int k = 0; k < msgTypes.length; k++) {
            sql.append(k == 0 ? "?" : ",?");
            args[i++] = String.valueOf(msgTypes[k]);
        }
        sql.append(") and status in (");
        for (int k = 0; k < statuses.length; k++) {
            sql.append(k == 0 ? "?" : ",?");
            args[i++] = String.valueOf(statuses[k]);
        }
        sql.append(") order by createTime desc, msgLocalId desc limit 1");
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql.toString(), args);
        long localId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return localId;
    }

    /**
     * Null when no row has this local id or the row does not convert.
     */
    public MsgInfo getMsgInfo(long localId) {
        MsgInfo info = getEntry(localId);
        if (null != info) {
            return info;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from message where msgLocalId=?", new String[]{String.valueOf(localId)});
        if (cursor.moveToFirst()) {
            info = new MsgInfo();
            try {
                info.readFromCursor(cursor);
                putEntry(localId, info);
            } catch (ConvertException e) {
                Logger.e(TAG, "convert msg failed, " + e.getMessage());
                info = null;
            }
        }
        cursor.close();
        return info;
    }
}

/*
 * Stores an account's chat messages in the "message" table and keeps MsgInfo objects in the
 * LongKeyCache, keyed by local id. Reads go through getMsgInfo, which checks the cache first and
 * otherwise loads the row and caches it. Every write path evicts the id, so the next read reloads
 * the row. Successful writes then call notifyListeners with an event code, the local id and the
 * dirty flags. The query helpers build an "in (...)" list with one placeholder per value and
 * return -1, 0 or an empty list when nothing matches. Every method needs dbHelper, so none may run
 * after close.
 */
package com.lemon.faceu.common.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's chat messages, rows of the "message" table keyed by msgLocalId.
 */
public class MessageInfoStorage extends LongKeyCache<MsgInfo> {
    private static final String TAG = "MessageInfoStorage";

    /**
     * Every query gets its database through this helper; close sets it to null.
     */
    FaceuDbOpenHelper dbHelper;

    public MessageInfoStorage(FaceuDbOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void close() {
        // After this, any method that touches dbHelper throws NullPointerException, so close must
        // be the last call.
        dbHelper = null;
    }

    @Override
    protected MsgInfo copyEntry(MsgInfo info) {
        // Gives the cache a new MsgInfo built from info rather than info itself.
        return new MsgInfo(info);
    }

    /**
     * The largest server id stored, 0 when there is no message.
     */
    public long getMaxSvrId() {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select max(msgSrvId) from message", null);
        // An aggregate without group by always returns one row, so moveToFirst is true even on an
        // empty table.
        long maxSvrId = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return maxSvrId;
    }

    public int getMessageCount(String talkerId) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select count(*) from message where talkerId=?",
                new String[]{talkerId});
        // count(*) yields 0 when the talker has no rows, which matches the fallback.
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * The newest message of the talker, -1 when there is none.
     */
    public long getLastLocalId(String talkerId) {
        // When two messages share a createTime, the one with the larger local id counts as newer.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "select msgLocalId from message where talkerId=? order by createTime desc, msgLocalId desc limit 1",
                new String[]{talkerId});
        long localId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return localId;
    }

    /**
     * The newest message of the talker with one of the types, -1 when there is none.
     */
    public long getLastLocalId(String talkerId, int[] msgTypes) {
        // Builds one placeholder per type. For example, {1, 700} gives "msgType in (?,?)" with
        // args [talkerId, "1", "700"].
        StringBuilder sql = new StringBuilder("select msgLocalId from message where talkerId=? and msgType in (");
        String[] args = new String[1 + msgTypes.length];
        args[0] = talkerId;
        for (int k = 0; k < msgTypes.length; k++) {
            sql.append(k == 0 ? "?" : ",?");
            args[k + 1] = String.valueOf(msgTypes[k]);
        }
        sql.append(") order by createTime desc, msgLocalId desc limit 1");
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql.toString(), args);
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
        // The array is sized exactly: two fixed args, then one slot per type and one per status.
        String[] args = new String[2 + msgTypes.length + statuses.length];
        args[0] = talkerId;
        args[1] = String.valueOf(isSend);
        // i is the next free arg slot after talkerId and isSend, and it carries on from the type
        // loop into the status loop.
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
     * Returns the new row's local id, -1 when the insert fails. Listeners hear event 0.
     */
    public long insert(MsgInfo info) {
        // SQLiteDatabase.insert returns the new row id, or -1 on error, so listeners hear only of
        // rows that really went in.
        long localId = dbHelper.getWritableDatabase().insert("message", null, info.toContentValues());
        if (-1 != localId) {
            notifyListeners(0, localId, 0);
        }
        return localId;
    }

    /**
     * Writes the fields set on info into the row; listeners hear event 2 with the fields changed.
     */
    public boolean updateMsg(long localId, MsgInfo info) {
        // update returns the number of rows changed, so false means no row had this local id.
        boolean ret = 0 != dbHelper.getWritableDatabase().update("message", info.toContentValues(), "msgLocalId=?",
                new String[]{String.valueOf(localId)});
        // Eviction runs even when no row changed, so a cached copy never survives a write attempt.
        evictEntry(localId);
        if (ret) {
            // The dirty flags tell listeners which fields this write set.
            notifyListeners(2, localId, info.getDirtyFlags());
        }
        return ret;
    }

    public boolean updateStatus(long localId, int status) {
        // Because a fresh MsgInfo has only status set, the update writes the status alone.
        MsgInfo info = new MsgInfo();
        info.setStatus(status);
        return updateMsg(localId, info);
    }

    /**
     * Listeners hear event 1 when a row went.
     */
    public boolean deleteMsg(long localId) {
        boolean ret = 0 != dbHelper.getWritableDatabase().delete("message", "msgLocalId=?",
                new String[]{String.valueOf(localId)});
        evictEntry(localId);
        if (ret) {
            notifyListeners(1, localId, 0);
        }
        return ret;
    }

    /**
     * Sends (isSend 0) left in status 0 or 1, oldest first.
     */
    public List<Long> getInterruptedSendIds() {
        // The args bind in order: isSend, then the two statuses.
        return findLocalIds("select msgLocalId from message where isSend=? and status in (?,?) order by msgLocalId",
                new String[]{"0", "0", "1"});
    }

    /**
     * Receives (isSend 1) left in status 4 or 5, oldest first.
     */
    public List<Long> getInterruptedRecvIds() {
        return findLocalIds("select msgLocalId from message where isSend=? and status in (?,?) order by msgLocalId",
                new String[]{"1", "4", "5"});
    }

    /**
     * At start no send runs, so sends left sending (status 1) go back to waiting (0); the resend
     * after the IM login takes them from the start. Returns how many.
     */
    public int resetPendingMsgs() {
        // The ids are gathered before any update. Each change then goes through updateMsg, so it
        // is evicted and announced with event 2.
        List<Long> ids = findLocalIds("select msgLocalId from message where isSend=? and status=?",
                new String[]{"0", "1"});
        for (long localId : ids) {
            updateStatus(localId, 0);
        }
        // This counts the rows found, not the updates that returned true.
        return ids.size();
    }

    /**
     * Messages whose reading has started and that have not expired (status 9) yet.
     */
    public List<MsgInfo> getReadingMsgs() {
        List<MsgInfo> msgs = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "select * from message where startReadTime>? and status!=?", new String[]{"0", "9"});
        while (cursor.moveToNext()) {
            MsgInfo info = new MsgInfo();
            // A row that fails to convert is logged and skipped, so the list can be shorter than
            // the number of matching rows.
            try {
                info.readFromCursor(cursor);
                msgs.add(info);
            } catch (ConvertException e) {
                Logger.e(TAG, "convert msg failed, " + e.getMessage());
            }
        }
        cursor.close();
        return msgs;
    }

    /**
     * Before a message of the talker is written: the talker's cached messages are dropped, so
     * readers load them again from the rows.
     */
    public void prepareTalker(String talkerId) {
        // Only ids present in the table right now are evicted.
        for (long localId : findLocalIds("select msgLocalId from message where talkerId=?", new String[]{talkerId})) {
            evictEntry(localId);
        }
    }

    /**
     * The message the talker sent us (isSend 1) under this server id, null when there is none.
     */
    public MsgInfo getReceivedMsg(String talkerId, long srvId) {
        return findMsg("msgSrvId", talkerId, srvId, 1);
    }

    /**
     * The message we sent the talker (isSend 0) under the talker's id for it (anotherSrvId), null
     * when there is none.
     */
    public MsgInfo getSentMsg(String talkerId, long srvId) {
        return findMsg("anotherSrvId", talkerId, srvId, 0);
    }

    MsgInfo findMsg(String idColumn, String talkerId, long srvId, int isSend) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "select msgLocalId from message where talkerId=? and " + idColumn + "=? and isSend=? limit 1",
                new String[]{talkerId, String.valueOf(srvId), String.valueOf(isSend)});
        long localId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        // The result goes through getMsgInfo, so it comes from the cache when cached, and is null
        // if the row fails to convert.
        return -1 == localId ? null : getMsgInfo(localId);
    }

    /**
     * Stores the message's save state.
     */
    public boolean updateSaveState(long localId, int saveState) {
        MsgInfo info = new MsgInfo();
        info.setSaveState(saveState);
        return updateMsg(localId, info);
    }

    public boolean updateMsgType(long localId, int msgType) {
        MsgInfo info = new MsgInfo();
        info.setMsgType(msgType);
        return updateMsg(localId, info);
    }

    /**
     * Collects column 0 of each row as a long, in cursor order. The list is empty when nothing
     * matches.
     */
    List<Long> findLocalIds(String sql, String[] args) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }


    /**
     * The talker's newest count messages, oldest first (the order a chat shows them).
     */
    public Cursor queryLatestMessages(String talkerId, int count) {
        // The inner query takes the newest count rows and the outer query re-sorts them ascending.
        // For example, with 50 messages and count 20, you get the newest 20 from oldest to newest.
        // The caller owns the returned cursor and must close it.
        return dbHelper.getReadableDatabase().rawQuery(
                "select * from (select * from message where talkerId=? order by createTime desc, msgLocalId desc limit ?)"
                        + " order by createTime, msgLocalId", new String[]{talkerId, String.valueOf(count)});
    }

    /**
     * Marks a received message read (status 8).
     */
    public boolean setMessageRead(long localId) {
        return updateStatus(localId, 8);
    }

    /**
     * Marks the message read (status 8) only while it is unread (status 6); returns the rows
     * changed, 0 when it was not unread.
     */
    public int setMessageReadIfUnread(long localId) {
        MsgInfo info = new MsgInfo();
        info.setStatus(8);
        // The status test sits in the where clause, so checking and writing happen in one
        // statement and a row not at status 6 stays as it is.
        int changed = dbHelper.getWritableDatabase().update("message", info.toContentValues(), "msgLocalId=? and status=?",
                new String[]{String.valueOf(localId), "6"});
        evictEntry(localId);
        if (0 != changed) {
            notifyListeners(2, localId, info.getDirtyFlags());
        }
        return changed;
    }

    /**
     * Burn time of the talker's received pictures and videos in one of the statuses whose
     * reading has not started.
     */
    public long sumBurnTime(String talkerId, int[] statuses) {
        // startReadTime=0 selects rows whose reading has not begun.
        return sumTimes("select sum(burnTime) from message where startReadTime=0", talkerId, statuses);
    }

    /**
     * Time left of the talker's received pictures and videos in one of the statuses whose
     * reading has started: burn time less the milliseconds since the start, none below 0.
     */
    public long sumLeftTime(String talkerId, int[] statuses) {
        // The current time is written into the SQL text at call time. For example, a burnTime of
        // 10000 started 4000 ms ago leaves 6000; if it started 15000 ms ago, max clamps it to 0.
        return sumTimes("select sum(max(0, burnTime - (" + com.lemon.faceu.common.util.CommonUtils.currentTimeMillis()
                + " - startReadTime))) from message where startReadTime>0", talkerId, statuses);
    }

    long sumTimes(String select, String talkerId, int[] statuses) {
        // select must end inside a where clause because this appends " and ...". isSend is fixed
        // to 1 and msgType to 1 or 700.
        StringBuilder sql = new StringBuilder(select).append(" and talkerId=? and isSend=? and msgType in (?,?) and status in (");
        String[] args = new String[4 + statuses.length];
        args[0] = talkerId;
        args[1] = "1";
        args[2] = "1";
        args[3] = "700";
        // Example: statuses {6, 8} give "status in (?,?)" with args 4 and 5 set to "6" and "8".
        for (int k = 0; k < statuses.length; k++) {
            sql.append(k == 0 ? "?" : ",?");
            args[4 + k] = String.valueOf(statuses[k]);
        }
        sql.append(")");
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql.toString(), args);
        long sum = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return sum;
    }

    /**
     * Marks the message read (status 8) with its reading started now; returns that time in
     * milliseconds (as burn times and MsgInfo.isBurnExpired count), 0 when the row could not be
     * written.
     */
    public long updateStartReadTime(long localId) {
        // now is read once so statusTime and startReadTime agree. For example, now 123456 gives
        // statusTime 123 (seconds) and startReadTime 123456 (milliseconds).
        long now = com.lemon.faceu.common.util.CommonUtils.currentTimeMillis();
        MsgInfo info = new MsgInfo();
        info.setStatus(8);
        info.setStatusTime(now / 1000);
        info.setStartReadTime(now);
        return updateMsg(localId, info) ? now : 0;
    }

    /**
     * Deletes every message of the talker; listeners hear event 1 for each.
     */
    public int deleteMsgsByTalker(String talkerId) {
        // The ids are collected first and each is deleted through deleteMsg, so every row is
        // evicted and announced. The result counts only the deletes that returned true.
        List<Long> ids = findLocalIds("select msgLocalId from message where talkerId=?", new String[]{talkerId});
        int deleted = 0;
        for (long localId : ids) {
            if (deleteMsg(localId)) {
                deleted++;
            }
        }
        return deleted;
    }

    /**
     * Null when no row has this local id or the row does not convert.
     */
    public MsgInfo getMsgInfo(long localId) {
        // A cache hit skips the database entirely.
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
                // Only rows that convert are cached, so a failed conversion is tried again on the
                // next call.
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

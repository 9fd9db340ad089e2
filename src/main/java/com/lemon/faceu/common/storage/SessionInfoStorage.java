package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import com.lemon.faceu.sdk.exception.ConvertException;

/**
 * The account's chat sessions, rows of the "session" table keyed by talkerId. Listeners hear 0 when
 * a session is created and 2 when one changes.
 */
public class SessionInfoStorage extends StringKeyCache<SessionInfo> {

    /**
     * close() sets this to null, so every query or write after close throws instead of reaching a
     * closed database.
     */
    FaceuDbOpenHelper dbHelper;

    public SessionInfoStorage(FaceuDbOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void close() {
        dbHelper = null;
    }

    @Override
    protected SessionInfo copyEntry(SessionInfo info) {
        // The cache keeps and hands out copies made here, so a SessionInfo a caller changes never
        // alters the cached row.
        return new SessionInfo(info);
    }

    public boolean exists(String talkerId) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select talkerId from session where talkerId=?",
                new String[]{talkerId});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    public boolean hasLocalId(String talkerId, long localId) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "select talkerId from session where talkerId=? and curMsgLocalId=?",
                new String[]{talkerId, String.valueOf(localId)});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * A new session has no message and nothing unread; false when the insert fails, for example
     * when the talker already has one.
     */
    public boolean createSession(String talkerId, int sessionType, boolean notify) {
        SessionInfo info = new SessionInfo();
        info.setTalkerId(talkerId);
        info.setSessionType(sessionType);
        // -1 stands for "no message yet", so hasLocalId(talkerId, -1) matches a session that was
        // just created.
        info.setCurMsgLocalId(-1);
        info.setOrderTime(0);
        info.setMsgCreateTime(0);
        info.setUnreadNormalMsg(0);
        info.setUnreadVoipMsg(0);
        info.setUnreadBurnMsg(0);
        // SQLiteDatabase.insert returns -1 on failure. Listeners hear event 0 only when the row
        // was written and notify is set.
        boolean ret = -1 != dbHelper.getWritableDatabase().insert("session", null, info.toContentValues());
        if (ret && notify) {
            notifyListeners(0, talkerId, 0);
        }
        return ret;
    }

    public boolean updateLastMsg(String talkerId, long localId, long msgCreateTime) {
        ContentValues values = new ContentValues();
        values.put("curMsgLocalId", localId);
        values.put("msgCreateTime", msgCreateTime);
        return update(talkerId, values);
    }

    public boolean updateTime(String talkerId, long orderTime) {
        ContentValues values = new ContentValues();
        values.put("orderTime", orderTime);
        return update(talkerId, values);
    }

    /**
     * The talker's unread count becomes count (of normal messages); unread calls and burn
     * messages go to 0.
     */
    public boolean setUnreadCount(String talkerId, int count) {
        ContentValues values = new ContentValues();
        values.put("unreadNormalMsg", count);
        values.put("unreadVoipMsg", 0);
        values.put("unreadBurnMsg", 0);
        return update(talkerId, values);
    }

    /**
     * Every stored session, each read into a SessionInfo; rows that do not convert are left out.
     */
    public java.util.List<SessionInfo> getAllSessions() {
        java.util.List<SessionInfo> sessions = new java.util.ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select * from session", null);
        while (cursor.moveToNext()) {
            SessionInfo info = new SessionInfo();
            try {
                // A fresh SessionInfo per row, so a row that fails part way never reaches the
                // list.
                info.readFromCursor(cursor);
                sessions.add(info);
            } catch (ConvertException e) {
                // left out
            }
        }
        cursor.close();
        return sessions;
    }

    /**
     * Writes the fields set on info into the talker's row.
     */
    public boolean updateSession(String talkerId, SessionInfo info) {
        return update(talkerId, info.toContentValues());
    }

    /**
     * Null when the talker has no session or its row does not convert.
     */
    public SessionInfo getSession(String talkerId) {
        SessionInfo info = getEntry(talkerId);
        if (null != info) {
            return info;
        }
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select * from session where talkerId=?",
                new String[]{talkerId});
        if (cursor.moveToFirst()) {
            info = new SessionInfo();
            try {
                info.readFromCursor(cursor);
                // putEntry drops this row when another thread's write evicted an entry since the
                // getEntry miss above.
                putEntry(talkerId, info);
            } catch (ConvertException e) {
                info = null;
            }
        }
        cursor.close();
        return info;
    }

    /**
     * Unread messages of every kind in the talker's session, 0 without one.
     */
    public int getUnreadCount(String talkerId) {
        return sumUnread("select sum(unreadNormalMsg), sum(unreadVoipMsg), sum(unreadBurnMsg) from session where talkerId=?",
                new String[]{talkerId});
    }

    /**
     * Unread messages of every kind over all sessions.
     */
    public int getUnreadCount() {
        return sumUnread("select sum(unreadNormalMsg), sum(unreadVoipMsg), sum(unreadBurnMsg) from session", null);
    }

    int sumUnread(String sql, String[] args) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
        // sum() over no rows still yields one row, of NULLs, so moveToFirst is true; the 0 for a
        // talker without a session comes from reading those NULLs as ints.
        int count = cursor.moveToFirst() ? cursor.getInt(0) + cursor.getInt(1) + cursor.getInt(2) : 0;
        cursor.close();
        return count;
    }

    /**
     * Listeners hear event 1 when the session went.
     */
    public boolean deleteSession(String talkerId) {
        // The cached row is evicted even when no row was deleted, and before listeners run, so a
        // listener calling getSession reads the table.
        boolean ret = 0 != dbHelper.getWritableDatabase().delete("session", "talkerId=?", new String[]{talkerId});
        evictEntry(talkerId);
        if (ret) {
            notifyListeners(1, talkerId, 0);
        }
        return ret;
    }

    /**
     * At start: every session is pointed at its talker's newest message again, in case the app
     * stopped between writing a message and its session.
     */
    public void checkMsgStatus() {
        // The ids are read out and the cursor closed before any session is changed, so the loop
        // never writes the table while a cursor over it is open.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select talkerId from session", null);
        java.util.List<String> talkerIds = new java.util.ArrayList<>();
        while (cursor.moveToNext()) {
            talkerIds.add(cursor.getString(0));
        }
        cursor.close();
        for (String talkerId : talkerIds) {
            ChatMsgHelper.updateSessionLocalId(talkerId);
        }
    }

    /**
     * The time of the talker's last screenshot and whether it was notified; the session table has
     * no column for them, so they are kept while the account is open.
     */
    Map<String, Long> screenshotTimes = new HashMap<>();
    Map<String, Boolean> notified = new HashMap<>();

    public void setScreenshotTime(String talkerId, long time) {
        synchronized (screenshotTimes) {
            screenshotTimes.put(talkerId, time);
        }
        // Screenshot times are not in the table, so nothing is evicted, but listeners still hear
        // event 2.
        notifyListeners(2, talkerId, 0);
    }

    public long getScreenshotTime(String talkerId) {
        synchronized (screenshotTimes) {
            Long time = screenshotTimes.get(talkerId);
            // 0 for a talker whose time was never set in this account.
            return null == time ? 0 : time;
        }
    }

    public void setNotified(String talkerId, boolean isNotified) {
        synchronized (notified) {
            notified.put(talkerId, isNotified);
        }
        notifyListeners(2, talkerId, 0);
    }

    public boolean isNotified(String talkerId) {
        synchronized (notified) {
            // False for a talker never set; Boolean.TRUE.equals also takes the null from a missing
            // key.
            return Boolean.TRUE.equals(notified.get(talkerId));
        }
    }

    /**
     * Every field update goes through here. When no row matched (talker without a session), the
     * result is false and nothing is notified, but the cached entry is still evicted.
     */
    boolean update(String talkerId, ContentValues values) {
        boolean ret = 0 != dbHelper.getWritableDatabase().update("session", values, "talkerId=?", new String[]{talkerId});
        evictEntry(talkerId);
        if (ret) {
            notifyListeners(2, talkerId, 0);
        }
        return ret;
    }
}

package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The account's chat sessions, rows of the "session" table keyed by talkerId. Listeners hear 0 when
 * a session is created and 2 when one changes.
 */
public class SessionInfoStorage extends StringKeyCache<SessionInfo> {

    FaceuDbOpenHelper dbHelper;

    public SessionInfoStorage(FaceuDbOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void close() {
        dbHelper = null;
    }

    @Override
    protected SessionInfo copyEntry(SessionInfo info) {
        return new SessionInfo(info);
    }

    public boolean hasSession(String talkerId) {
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
        info.setCurMsgLocalId(-1);
        info.setOrderTime(0);
        info.setMsgCreateTime(0);
        info.setUnreadNormalMsg(0);
        info.setUnreadVoipMsg(0);
        info.setUnreadBurnMsg(0);
        boolean ret = -1 != dbHelper.getWritableDatabase().insert("session", null, info.toContentValues());
        if (ret && notify) {
            notifyListeners(0, talkerId, 0);
        }
        return ret;
    }

    public boolean updateSessionMsg(String talkerId, long localId, long msgCreateTime) {
        ContentValues values = new ContentValues();
        values.put("curMsgLocalId", localId);
        values.put("msgCreateTime", msgCreateTime);
        return update(talkerId, values);
    }

    public boolean updateSessionTime(String talkerId, long orderTime) {
        ContentValues values = new ContentValues();
        values.put("orderTime", orderTime);
        return update(talkerId, values);
    }

    /**
     * Messages and calls of the talker not seen yet; 0 without a session.
     */
    public int getUnreadCount(String talkerId) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "select unreadNormalMsg + unreadBurnMsg + unreadVoipMsg from session where talkerId=?",
                new String[]{talkerId});
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    boolean update(String talkerId, ContentValues values) {
        boolean ret = 0 != dbHelper.getWritableDatabase().update("session", values, "talkerId=?", new String[]{talkerId});
        evictEntry(talkerId);
        if (ret) {
            notifyListeners(2, talkerId, 0);
        }
        return ret;
    }
}

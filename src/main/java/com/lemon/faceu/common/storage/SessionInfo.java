/*
 * Holds one conversation-list row (talker, session type, latest message id and times, and three
 * unread counters) and moves it between a cursor and ContentValues. Each setter ORs its own bit,
 * 0x1 through 0x80, into dirtyFlags, and toContentValues writes only the flagged columns.
 * copyFrom, which the copy constructor also uses, duplicates every field including the flags.
 * readFromCursor goes through the setters, so a row read from the database ends with all eight
 * bits set (0xFF).
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class SessionInfo {
    String talkerId;

    int sessionType;

    long curMsgLocalId;

    long msgCreateTime;

    long orderTime;

    int unreadNormalMsg;

    int unreadBurnMsg;

    int unreadVoipMsg;

    public SessionInfo() {
    }

    public SessionInfo(SessionInfo ci) {
        copyFrom(ci);
    }

    /**
     * Overwrites every field of this instance, dirty bits included, so any flags set earlier are
     * replaced rather than merged.
     */
    public void copyFrom(SessionInfo ci) {
        talkerId = ci.talkerId;
        sessionType = ci.sessionType;
        curMsgLocalId = ci.curMsgLocalId;
        msgCreateTime = ci.msgCreateTime;
        orderTime = ci.orderTime;
        unreadNormalMsg = ci.unreadNormalMsg;
        unreadBurnMsg = ci.unreadBurnMsg;
        unreadVoipMsg = ci.unreadVoipMsg;
        dirtyFlags = ci.dirtyFlags;
    }

    public void readFromCursor(Cursor cursor) throws ConvertException {
        try {
            setTalkerId(cursor.getString(cursor.getColumnIndex("talkerId")));
            setSessionType(cursor.getInt(cursor.getColumnIndex("sessionType")));
            setCurMsgLocalId(cursor.getLong(cursor.getColumnIndex("curMsgLocalId")));
            setMsgCreateTime(cursor.getLong(cursor.getColumnIndex("msgCreateTime")));
            setOrderTime(cursor.getLong(cursor.getColumnIndex("orderTime")));
            setUnreadNormalMsg(cursor.getInt(cursor.getColumnIndex("unreadNormalMsg")));
            setUnreadBurnMsg(cursor.getInt(cursor.getColumnIndex("unreadBurnMsg")));
            setUnreadVoipMsg(cursor.getInt(cursor.getColumnIndex("unreadVoipMsg")));

        } catch (Exception ex) {
            // Any cursor failure is wrapped together with its cause; setters already called keep
            // the values and bits they set.
            throw new ConvertException("CursorConvertException on SessionInfo, ", ex);
        }
    }

    public ContentValues toContentValues() {
        return toContentValuesFor(dirtyFlags);
    }

    /**
     * Example: after setUnreadNormalMsg and setOrderTime the flags are 0x20 | 0x10 = 0x30, so only
     * unreadNormalMsg and orderTime are put; passing 0 yields empty values.
     */
    public ContentValues toContentValuesFor(int flags) {
        ContentValues values = new ContentValues();

        if ((flags & 0x1) > 0) {
            values.put("talkerId", getTalkerId());
        }
        if ((flags & 0x2) > 0) {
            values.put("sessionType", getSessionType());
        }
        if ((flags & 0x4) > 0) {
            values.put("curMsgLocalId", getCurMsgLocalId());
        }
        if ((flags & 0x8) > 0) {
            values.put("msgCreateTime", getMsgCreateTime());
        }
        if ((flags & 0x10) > 0) {
            values.put("orderTime", getOrderTime());
        }
        if ((flags & 0x20) > 0) {
            values.put("unreadNormalMsg", getUnreadNormalMsg());
        }
        if ((flags & 0x40) > 0) {
            values.put("unreadBurnMsg", getUnreadBurnMsg());
        }
        if ((flags & 0x80) > 0) {
            values.put("unreadVoipMsg", getUnreadVoipMsg());
        }

        return values;
    }

    public long getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(long time) {
        // Order time has a bit separate from msgCreateTime, so each of the two can be written
        // without the other.
        dirtyFlags |= 0x10;
        orderTime = time;
    }

    public long getMsgCreateTime() {
        return msgCreateTime;
    }

    public void setMsgCreateTime(long msgCreateTime) {
        dirtyFlags |= 0x8;
        this.msgCreateTime = msgCreateTime;
    }

    public long getCurMsgLocalId() {
        return curMsgLocalId;
    }

    public void setCurMsgLocalId(long curMsgLocalId) {
        dirtyFlags |= 0x4;
        this.curMsgLocalId = curMsgLocalId;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        dirtyFlags |= 0x2;
        this.sessionType = sessionType;
    }

    public String getTalkerId() {
        return talkerId;
    }

    public void setTalkerId(String talkerId) {
        dirtyFlags |= 0x1;
        this.talkerId = talkerId;
    }

    /**
     * Unread messages of every kind: normal, call and burn.
     */
    public int getUnreadCount() {
        // The total is computed on each call and has no column of its own, so it always follows
        // the three counters. Example: 2 normal, 1 call and 3 burn messages give 6.
        return unreadNormalMsg + unreadVoipMsg + unreadBurnMsg;
    }

    public int getUnreadBurnMsg() {
        return unreadBurnMsg;
    }

    public void setUnreadBurnMsg(int unreadBurnMsg) {
        dirtyFlags |= 0x40;
        this.unreadBurnMsg = unreadBurnMsg;
    }

    public int getUnreadNormalMsg() {
        return unreadNormalMsg;
    }

    public void setUnreadNormalMsg(int unreadNormalMsg) {
        dirtyFlags |= 0x20;
        this.unreadNormalMsg = unreadNormalMsg;
    }

    public int getUnreadVoipMsg() {
        return unreadVoipMsg;
    }

    public void setUnreadVoipMsg(int unreadVoipMsg) {
        dirtyFlags |= 0x80;
        this.unreadVoipMsg = unreadVoipMsg;
    }

    // 已设置字段的位标记, 决定 toContentValues 写入哪些列
    int dirtyFlags = 0;

    public int getDirtyFlags() {
        return dirtyFlags;
    }
}

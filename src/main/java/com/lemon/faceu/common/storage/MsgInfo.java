/*
 * Holds one chat message row and converts it between a database cursor and ContentValues. Each
 * persisted field has a setter that ORs its own bit, from 0x1 to 0x10000, into dirtyFlags, and
 * toContentValues writes only the columns whose bits are set. readFromCursor goes through those
 * setters, so a message read from the database has all seventeen bits set and would write every
 * column back. The last few methods combine direction, status and burn timing to answer state
 * questions.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.exception.ConvertException;

public class MsgInfo {
    /**
     * Stays -1 until it is set or read from a cursor; setLocalId marks bit 0x1, which puts
     * msgLocalId into the written values.
     */
    long localId = -1;

    long srvId;

    String talkerId;

    int msgType;


    long startReadTime;

    long burnTime;

    long extInfoId;

    long anotherSrvId;

    int screenShot;


    String content;

    int saveState;

    int keepShow;


    long statusTime;

    /**
     * 标记消息是否被删除
     */
    int deletedFlag;

    /**
     * The local id of the message a send result stands for; kept in memory only, not a column.
     */
    long refLocalId;

    public MsgInfo() {
    }

    public MsgInfo(MsgInfo msgInfo) {
        localId = msgInfo.localId;
        srvId = msgInfo.srvId;
        talkerId = msgInfo.talkerId;
        msgType = msgInfo.msgType;
        createTime = msgInfo.createTime;
        status = msgInfo.status;
        isSend = msgInfo.isSend;
        startReadTime = msgInfo.startReadTime;
        burnTime = msgInfo.burnTime;
        extInfoId = msgInfo.extInfoId;
        anotherSrvId = msgInfo.anotherSrvId;
        screenShot = msgInfo.screenShot;
        statusTime = msgInfo.statusTime;
        // Because the dirty bits are copied, writing the copy updates the same columns the source
        // would.
        dirtyFlags = msgInfo.dirtyFlags;
        content = msgInfo.content;
        saveState = msgInfo.saveState;
        keepShow = msgInfo.keepShow;
        deletedFlag = msgInfo.deletedFlag;
        refLocalId = msgInfo.refLocalId;
    }

    public void readFromCursor(Cursor cursor) throws ConvertException {
        try {
            setLocalId(cursor.getLong(cursor.getColumnIndex("msgLocalId")));
            setSrvId(cursor.getLong(cursor.getColumnIndex("msgSrvId")));
            setTalkerId(cursor.getString(cursor.getColumnIndex("talkerId")));
            setMsgType(cursor.getInt(cursor.getColumnIndex("msgType")));
            setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
            setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            setIsSend(cursor.getInt(cursor.getColumnIndex("isSend")));
            setStartReadTime(cursor.getLong(cursor.getColumnIndex("startReadTime")));
            setBurnTime(cursor.getLong(cursor.getColumnIndex("burnTime")));
            setExtInfoId(cursor.getLong(cursor.getColumnIndex("extInfoId")));
            setScreenShot(cursor.getInt(cursor.getColumnIndex("screenShot")));
            setAnotherSrvId(cursor.getLong(cursor.getColumnIndex("anotherSrvId")));
            setStatusTime(cursor.getLong(cursor.getColumnIndex("statusTime")));
            setContent(cursor.getString(cursor.getColumnIndex("content")));
            setSaveState(cursor.getInt(cursor.getColumnIndex("savestate")));
            setKeepShow(cursor.getInt(cursor.getColumnIndex("keepshow")));
            // Only a stored 1 counts as deleted; any other integer reads back as false and is
            // written back as 0.
            setDeleted(cursor.getInt(cursor.getColumnIndex("isdelete")) == 1);

        } catch (Exception ex) {
            // Any cursor exception is wrapped together with its cause; setters that already ran
            // keep their values and bits.
            throw new ConvertException("CursorConvertException on MsgInfo, ", ex);
        }
    }

    public ContentValues toContentValues() {
        return toContentValuesFor(dirtyFlags);
    }

    /**
     * Lets the caller choose which columns to write. Example: setStatus and setStatusTime give
     * flags of 0x20 | 0x1000 = 0x1020, so only status and statusTime are put.
     */
    public ContentValues toContentValuesFor(int flags) {
        ContentValues values = new ContentValues();

        if ((flags & 0x1) > 0) {
            values.put("msgLocalId", getLocalId());
        }
        if ((flags & 0x2) > 0) {
            values.put("msgSrvId", getSrvId());
        }
        if ((flags & 0x4) > 0) {
            values.put("talkerId", getTalkerId());
        }
        if ((flags & 0x8) > 0) {
            values.put("msgType", getMsgType());
        }
        if ((flags & 0x10) > 0) {
            values.put("createTime", getCreateTime());
        }
        if ((flags & 0x20) > 0) {
            values.put("status", getStatus());
        }
        if ((flags & 0x40) > 0) {
            values.put("isSend", getIsSend());
        }
        if ((flags & 0x80) > 0) {
            values.put("startReadTime", getStartReadTime());
        }
        if ((flags & 0x100) > 0) {
            values.put("burnTime", getBurnTime());
        }
        if ((flags & 0x200) > 0) {
            values.put("extInfoId", getExtInfoId());
        }
        if ((flags & 0x400) > 0) {
            values.put("screenShot", getScreenShot());
        }
        if ((flags & 0x800) > 0) {
            values.put("anotherSrvId", getAnotherSrvId());
        }
        if ((flags & 0x1000) > 0) {
            values.put("statusTime", getStatusTime());
        }
        if ((flags & 0x2000) > 0) {
            values.put("content", getContent());
        }
        if ((flags & 0x4000) > 0) {
            values.put("savestate", getSaveState());
        }
        if ((flags & 0x8000) > 0) {
            values.put("keepshow", getKeepShow());
        }
        if ((flags & 0x10000) > 0) {
            // The boolean is stored as 1 or 0, which matches the value readFromCursor treats as
            // deleted.
            values.put("isdelete", isDeleted() ? 1 : 0);
        }

        return values;
    }

    /// 获取本地消息id
    public long getLocalId() {
        return localId;
    }

    /// 设置本地消息id
    public void setLocalId(long msgLocalId) {
        // Every setter below follows this pattern with its own bit, and the code here only ORs or
        // copies the flags, never clearing them.
        dirtyFlags |= 0x1;
        this.localId = msgLocalId;
    }

    /// 获取服务器消息id
    public long getSrvId() {
        return srvId;
    }

    /// 设置服务器消息id
    public void setSrvId(long msgSrvId) {
        dirtyFlags |= 0x2;
        this.srvId = msgSrvId;
    }

    /// 获取对话人id
    public String getTalkerId() {
        return talkerId;
    }

    /// 设置对话人id
    public void setTalkerId(String talkerId) {
        dirtyFlags |= 0x4;
        this.talkerId = talkerId;
    }

    /// 获取消息类型
    public int getMsgType() {
        return msgType;
    }

    /// 设置消息类型
    public void setMsgType(int msgType) {
        dirtyFlags |= 0x8;
        this.msgType = msgType;
    }

    /// 消息创建时间
    long createTime;

    /// 获取消息创建时间
    public long getCreateTime() {
        return createTime;
    }

    /// 设置消息创建时间
    public void setCreateTime(long createTime) {
        dirtyFlags |= 0x10;
        this.createTime = createTime;
    }

    /// 消息状态
    int status;

    /// 获取消息状态
    public int getStatus() {
        return status;
    }

    /// 设置消息状态
    public void setStatus(int status) {
        dirtyFlags |= 0x20;
        this.status = status;
    }

    /*
     *    消息发送方向
     *       0：本人发送的消息
     *       1: 别人发送的消息
     */
    int isSend;

    /// 获取发送方向
    public int getIsSend() {
        return isSend;
    }

    /// 设置消息方向
    public void setIsSend(int isSend) {
        dirtyFlags |= 0x40;
        this.isSend = isSend;
    }

    /// 获取开始阅读消息时
    public long getStartReadTime() {
        return startReadTime;
    }

    /// 设置开始阅读时间
    public void setStartReadTime(long startReadTime) {
        dirtyFlags |= 0x80;
        this.startReadTime = startReadTime;
    }

    /// 获取消息阅读燃烧时间
    public long getBurnTime() {
        return burnTime;
    }

    /// 设置消息阅读燃烧时间
    public void setBurnTime(long burnTime) {
        dirtyFlags |= 0x100;
        this.burnTime = burnTime;
    }

    /// 获取消息扩展表id
    public long getExtInfoId() {
        return extInfoId;
    }

    /// 设置消息扩展表id
    public void setExtInfoId(long extId) {
        dirtyFlags |= 0x200;
        this.extInfoId = extId;
    }

    public int getScreenShot() {
        return screenShot;
    }

    public void setScreenShot(int screenShot) {
        dirtyFlags |= 0x400;
        this.screenShot = screenShot;
    }

    public long getAnotherSrvId() {
        return anotherSrvId;
    }

    public void setAnotherSrvId(long anotherSrvId) {
        dirtyFlags |= 0x800;
        this.anotherSrvId = anotherSrvId;
    }

    public long getRefLocalId() {
        return refLocalId;
    }

    public void setRefLocalId(long refLocalId) {
        // This setter has no dirty bit, so changing the value never alters what toContentValues
        // writes.
        this.refLocalId = refLocalId;
    }

    public long getStatusTime() {
        return statusTime;
    }

    public void setStatusTime(long statusTime) {
        dirtyFlags |= 0x1000;
        this.statusTime = statusTime;
    }


    public void setContent(String content) {
        dirtyFlags |= 0x2000;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public int getSaveState() {
        return saveState;
    }

    public void setSaveState(int saveState) {
        dirtyFlags |= 0x4000;
        this.saveState = saveState;
    }

    public int getKeepShow() {
        return keepShow;
    }

    public void setKeepShow(int keepShow) {
        dirtyFlags |= 0x8000;
        this.keepShow = keepShow;
    }

    public boolean isDeleted() {
        return deletedFlag == 1;
    }

    public void setDeleted(boolean deleted) {
        dirtyFlags |= 0x10000;
        // The value is kept as an int so it maps straight onto the isdelete column.
        deletedFlag = deleted ? 1 : 0;
    }

    // 已设置字段的位标记, 决定 toContentValues 写入哪些列
    int dirtyFlags = 0;

    public int getDirtyFlags() {
        return dirtyFlags;
    }

    public boolean isSentOk() {
        // Requires direction 0 together with status 3; a received message with status 3 does not
        // count.
        return isSend == 0 && status == 3;
    }

    /**
     * The incoming counterpart of isSentOk, requiring direction 1 together with status 7.
     */
    public boolean isReceivedDone() { return isSend == 1 && status == 7; }

    public boolean isSend() {
        // Any direction value other than 0 returns false, including values other than 1.
        return getIsSend() == 0;
    }

    public boolean isBurnExpired() {
        // Reports expired once the read start plus the burn time is strictly before the current
        // time. Example: startReadTime 1000 and burnTime 5000 give 6000, which is expired at time
        // 6001 but not at 6000. With both still 0, any positive current time reports expired.
        return getStartReadTime() + getBurnTime() < CommonUtils.currentTimeMillis();
    }
}

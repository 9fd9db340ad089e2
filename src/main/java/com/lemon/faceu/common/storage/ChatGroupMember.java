/*
 * Holds one membership row, a mass id and a talker id, with a dirty bit per field so
 * toContentValues writes only the columns that were set. Loading through readCursor sets both
 * bits.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

/**
 * 群关系
 */
public class ChatGroupMember {
    String massId;
    String talkerId;

    /**
     * Bit 0x01 marks massId and 0x02 marks talkerId; bits are only ever added.
     */
    int dirtyFlags;

    public ChatGroupMember() {
        dirtyFlags = 0;
    }

    /**
     * Copies the dirty bits along with the values.
     */
    public ChatGroupMember(ChatGroupMember src) {
        this.massId = src.massId;
        this.talkerId = src.talkerId;

        dirtyFlags = src.dirtyFlags;
    }

    /**
     * A failure on either column becomes a ConvertException wrapping the cause.
     */
    public void readCursor(Cursor c) throws ConvertException {
        try {
            setMassId(c.getString(c.getColumnIndex("massid")));
            setTalkerId(c.getString(c.getColumnIndex("talkerid")));
        } catch (Exception e) {
            throw new ConvertException("MassInfo convert failed. ", e);

        }
    }

    public ContentValues toContentValues() {
        return buildContentValues(dirtyFlags);
    }

    /**
     * Flags 0x01 give only massid; flags 0x03 give both columns.
     */
    public ContentValues buildContentValues(int dirtyFlags) {
        ContentValues cv = new ContentValues();
        if ((dirtyFlags & 0x01) > 0) {
            cv.put("massid", getMassId());
        }

        if ((dirtyFlags & 0x02) > 0) {
            cv.put("talkerid", getTalkerId());
        }
        return cv;
    }


    public String getMassId() {
        return massId;
    }

    public void setMassId(String massId) {
        this.dirtyFlags |= 0x01;
        this.massId = massId;
    }

    public String getTalkerId() {
        return talkerId;
    }

    public void setTalkerId(String talkerId) {
        this.dirtyFlags |= 0x02;
        this.talkerId = talkerId;
    }


}

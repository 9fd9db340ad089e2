/*
 * Holds one row of the mass table, a mass id and a name, and records in dirtyFlags which fields
 * were set, so toContentValues writes only those columns. readCursor goes through the setters, so
 * a loaded record has both bits set.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

/**
 * 群信息
 */
public class ChatGroupInfo {
    String massId;
    String massName;

    /**
     * Bit 0x01 marks massId and 0x02 marks massName; setters set the bits, and nothing here clears
     * them.
     */
    int dirtyFlags;

    public ChatGroupInfo() {
        dirtyFlags = 0;
    }

    /**
     * Copies the dirty bits too, so the copy writes the same columns.
     */
    public ChatGroupInfo(ChatGroupInfo src) {
        this.massId = src.massId;
        this.massName = src.massName;

        this.dirtyFlags = src.dirtyFlags;
    }

    /**
     * Any failure reading either column, such as a missing column, is rethrown as
     * ConvertException.
     */
    public void readCursor(Cursor c) throws ConvertException {
        try {
            setMassId(c.getString(c.getColumnIndex("massid")));
            setMassName(c.getString(c.getColumnIndex("massname")));
        } catch (Exception e) {
            throw new ConvertException("MassInfo convert failed. ", e);

        }
    }

    public ContentValues toContentValues() {
        return buildContentValues(dirtyFlags);
    }

    /**
     * Flags 0x02 give only massname; flags 0 give empty values.
     */
    public ContentValues buildContentValues(int dirtyFlags) {
        ContentValues cv = new ContentValues();
        if ((dirtyFlags & 0x01) > 0) {
            cv.put("massid", getMassId());
        }

        if ((dirtyFlags & 0x02) > 0) {
            cv.put("massname", getMassName());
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

    public String getMassName() {
        return massName;
    }

    public void setMassName(String massName) {
        this.dirtyFlags |= 0x02;
        this.massName = massName;
    }

}

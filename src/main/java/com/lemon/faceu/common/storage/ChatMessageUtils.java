/*
 * Holds an id, a type and a data blob for a database row, using a dirty-flag scheme: each setter
 * marks its field, and toContentValues writes only the marked columns. The nested
 * MinorityExtPayload is a msgpack message made of a key and a value.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class ChatMessageUtils {

    /**
     * Bit 0x01 marks id, 0x02 type and 0x04 data; nothing here clears them.
     */
    int dirtyFlags;

    long id;
    int type;
    byte[] mData;


    public ChatMessageUtils() {
        dirtyFlags = 0;
    }

    /**
     * The data array reference is shared with src, not cloned, so changing bytes through one
     * object changes the other.
     */
    public ChatMessageUtils(ChatMessageUtils src) {
        this.id = src.id;
        this.type = src.type;
        this.mData = src.mData;

        dirtyFlags = src.dirtyFlags;
    }


    /**
     * Goes through the setters, so a read record has all three bits set. Any failure becomes a
     * ConvertException carrying only the message.
     */
    public void readCursor(Cursor cursor) throws ConvertException {
        try {
            setId(cursor.getLong(cursor.getColumnIndex("id")));
            setType(cursor.getInt(cursor.getColumnIndex("type")));
            setData(cursor.getBlob(cursor.getColumnIndex("data")));
        } catch (Exception e) {
            throw new ConvertException("CursorConvertExcetpion on MinorityExtInfo, " + e.getMessage());
        }
    }

    public ContentValues toContentValues() {
        return buildContentValues(dirtyFlags);
    }

    /**
     * Flags 0x05 give id and data but no type.
     */
    public ContentValues buildContentValues(int dirtyFlags) {
        ContentValues cv = new ContentValues();

        if ((dirtyFlags & 0x01) > 0) {
            cv.put("id", getId());
        }

        if ((dirtyFlags & 0x02) > 0) {
            cv.put("type", getType());
        }

        if ((dirtyFlags & 0x04) > 0) {
            cv.put("data", getData());
        }

        return cv;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.dirtyFlags |= 0x01;
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.dirtyFlags |= 0x02;
        this.type = type;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        this.dirtyFlags |= 0x04;
        this.mData = data;
    }

    public int getDirtyFlags() {
        return dirtyFlags;
    }

    /**
     * msgpack packs the fields by their Index values, key at 0 and then value at 1.
     */
    @org.msgpack.annotation.Message
    public static class MinorityExtPayload {

        @org.msgpack.annotation.Index(0)
        public String key;
        @org.msgpack.annotation.Index(1)
        public String value;
    }
}

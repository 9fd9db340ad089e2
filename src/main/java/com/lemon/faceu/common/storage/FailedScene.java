/*
 * Holds one row of the failed_scene table and records which fields were set, so that only those
 * columns are written back. Each setter ORs its own bit into dirtyFlags: 0x1 for id, 0x2 for type,
 * 0x4 for data, 0x8 for try count and 0x10 for status. readFromCursor fills the object through
 * these setters, and toContentValues turns the set bits into column values.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class FailedScene {
    long failedId;
    int type;
    int tryCount;
    int status;
    byte[] mData;

    /**
     * Bit mask of the fields assigned through setters; it starts at 0, so a fresh object writes no
     * columns.
     */
    int dirtyFlags = 0;

    public FailedScene() {
    }

    /**
     * Copies every field and the dirty bits; mData shares the same array reference, so the bytes
     * themselves are not duplicated.
     */
    public FailedScene(FailedScene scene) {
        failedId = scene.failedId;
        type = scene.type;
        mData = scene.mData;
        tryCount = scene.tryCount;
        status = scene.status;
        this.dirtyFlags = scene.dirtyFlags;
    }

    /**
     * Goes through the setters, so a successful read marks all five bits dirty. Any failure, for
     * example a missing column making getColumnIndex return -1, is rethrown as ConvertException.
     */
    public void readFromCursor(Cursor cursor) throws ConvertException {
        try {
            this.setFailedId(cursor.getLong(cursor.getColumnIndex("failed_id")));
            this.setType(cursor.getInt(cursor.getColumnIndex("failed_type")));
            this.setData(cursor.getBlob(cursor.getColumnIndex("failed_data")));
            this.setTryCount(cursor.getInt(cursor.getColumnIndex("failed_trycnt")));
            this.setStatus(cursor.getInt(cursor.getColumnIndex("failed_status")));
        } catch (Exception e) {
            throw new ConvertException("FailedSceneInfo convert failed, " + e.getMessage());
        }
    }


    public ContentValues toContentValues() {
        return buildContentValues(dirtyFlags);
    }

    /**
     * failed_id is never written here even when bit 0x1 is set, so it only works as a where-clause
     * key. For example, flags 0x18 yield only failed_trycnt and failed_status.
     */
    public ContentValues buildContentValues(int flags) {
        ContentValues values = new ContentValues();
        if ((0x2 & flags) > 0) {
            values.put("failed_type", type);
        }
        if ((0x4 & flags) > 0) {
            values.put("failed_data", mData);
        }
        if ((0x8 & flags) > 0) {
            values.put("failed_trycnt", tryCount);
        }
        if ((0x10 & flags) > 0) {
            values.put("failed_status", status);
        }

        return values;
    }

    public long getFailedId() {
        return failedId;
    }

    public void setFailedId(long failedId) {
        dirtyFlags |= 1;
        this.failedId = failedId;
    }

    public void setType(int type) {
        dirtyFlags |= 0x2;
        this.type = type;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        dirtyFlags |= 0x4;
        this.mData = data;
    }

    public void setTryCount(int cnt) {
        dirtyFlags |= 0x8;
        this.tryCount = cnt;
    }

    public int getTryCount() {
        return tryCount;
    }

    public void setStatus(int status) {
        dirtyFlags |= 0x10;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}

/*
 * Holds one row of the filter table and converts it between a Cursor and ContentValues. Each
 * setter ORs a bit into dirtyFlags, and toContentValuesMasked puts a column only when its bit is
 * set, so an update can write just the changed fields. loadFromCursor goes through the setters, so
 * a loaded object has every bit set.
 */
package com.lemon.faceu.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class FilterInfo {

    long id;
    int version;
    String zipPath;
    int downloaded;
    String unzipPath;
    int type;
    int face;
    int groupId;
    String mName;


    /**
     * Bits: id 0x1, type 0x2, version 0x4, zippath 0x8, downloaded 0x10, unzippath 0x20, face
     * 0x40, groupId 0x80, name 0x100. No method here clears them.
     */
    int dirtyFlags = 0;

    public FilterInfo() {
    }

    /**
     * Copies the nine values but not dirtyFlags, so the copy starts at 0 and toContentValues on it
     * yields empty values.
     */
    public FilterInfo(FilterInfo original) {
        this.id = original.id;
        this.version = original.version;
        this.zipPath = original.zipPath;
        this.downloaded = original.downloaded;
        this.unzipPath = original.unzipPath;
        this.type = original.type;
        this.face = original.face;
        this.groupId = original.groupId;
        this.mName = original.mName;
    }

    /**
     * Columns are looked up by name, not by position. Any exception from the cursor is rethrown as
     * ConvertException with its message appended. After a load that completes, dirtyFlags is
     * 0x1FF, so toContentValues writes all nine columns, id included.
     */
    public void loadFromCursor(Cursor cursor) throws ConvertException {
        try {
            this.setId(cursor.getLong(cursor.getColumnIndex("id")));
            this.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            this.setZipPath(cursor.getString(cursor.getColumnIndex("zippath")));
            this.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")));
            this.setUnzipPath(cursor.getString(cursor.getColumnIndex("unzippath")));
            this.setType(cursor.getInt(cursor.getColumnIndex("type")));
            this.setFace(cursor.getInt(cursor.getColumnIndex("face")));
            this.setGroupId(cursor.getInt(cursor.getColumnIndex("groupId")));
            setName(cursor.getString(cursor.getColumnIndex("name")));

        } catch (Exception e) {
            throw new ConvertException("CursorConvertException on FilterInfo, " + e.getMessage());
        }
    }

    public ContentValues toContentValues() {
        return toContentValuesMasked(dirtyFlags);
    }

    /**
     * flag is a mask of the dirtyFlags bits, checked one by one, with type's 0x2 checked out of
     * numeric order. Example: a new FilterInfo with setDownloaded(1) and setUnzipPath(p) has 0x30,
     * so values hold only downloaded and unzippath.
     */
    public ContentValues toContentValuesMasked(int flag) {
        ContentValues values = new ContentValues();
        if ((flag & 0x1) > 0) {
            values.put("id", getId());
        }
        if ((flag & 0x4) > 0) {
            values.put("version", getVersion());
        }
        if ((flag & 0x8) > 0) {
            values.put("zippath", getZipPath());
        }
        if ((flag & 0x10) > 0) {
            values.put("downloaded", getDownloaded());
        }
        if ((flag & 0x20) > 0) {
            values.put("unzippath", getUnzipPath());
        }
        if ((flag & 0x2) > 0) {
            values.put("type", getType());
        }
        if ((flag & 0x40) > 0) {
            values.put("face", getFace());
        }
        if ((flag & 0x80) > 0) {
            values.put("groupId", getGroupId());
        }

        if ((flag & 0x100) > 0) {
            values.put("name", getName());
        }
        return values;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        dirtyFlags |= 0x1;
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        dirtyFlags |= 0x4;
        this.version = version;
    }

    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        dirtyFlags |= 0x8;
        this.zipPath = zipPath;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(int downloaded) {
        dirtyFlags |= 0x10;
        this.downloaded = downloaded;
    }

    public String getUnzipPath() {
        return unzipPath;
    }

    public void setUnzipPath(String unzipPath) {
        dirtyFlags |= 0x20;
        this.unzipPath = unzipPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        dirtyFlags |= 0x2;
        this.type = type;
    }

    public int getFace() {
        return face;
    }

    public void setFace(int face) {
        dirtyFlags |= 0x40;
        this.face = face;
    }

    public int getDirtyFlags() {
        return dirtyFlags;
    }

    public void setGroupId(int groupId) {
        dirtyFlags |= 0x80;
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setName(String name){
        dirtyFlags |= 0x100;
        this.mName = name;
    }


    public String getName() {
        return mName;
    }
}

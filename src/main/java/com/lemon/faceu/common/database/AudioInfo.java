/*
 * Maps one row of the audio table to a Java object and back. Each setter records its column in a
 * bit mask. toContentValues then writes only the columns that were set, which lets AudioStorage
 * update a row partially. loadFromCursor fills every field through the setters, so a loaded object
 * has all six bits set.
 */
package com.lemon.faceu.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

/**
 * Column bits: id 1, name 2, type_name 4, url 8, path 16, used 32.
 */
public class AudioInfo {
    int id;
    String name;
    String typeName;
    String url;
    String path;
    int used;

    // Bit mask of the columns that have been set through the setters
    int dirtyFlags = 0;

    public AudioInfo() {
        this.id = 0;
        this.name = "";
        this.typeName = "";
        this.url = "";
        this.path = "";
        this.used = 0;
    }

    /**
     * dirtyFlags is not copied, so the copy starts with mask 0 and its toContentValues() is empty
     * until a setter is called.
     */
    public AudioInfo(AudioInfo audioInfo) {
        this.id = audioInfo.id;
        this.name = audioInfo.name;
        this.typeName = audioInfo.typeName;
        this.url = audioInfo.url;
        this.path = audioInfo.path;
        this.used = audioInfo.used;
    }

    /**
     * A missing column makes getColumnIndex return -1 and the getter throw. Any such exception is
     * rethrown as ConvertException. Fields set before the failure keep their new values and bits.
     */
    public void loadFromCursor(Cursor cursor) throws ConvertException {
        try {
            this.setId(cursor.getInt(cursor.getColumnIndex("id")));
            this.setName(cursor.getString(cursor.getColumnIndex("name")));
            this.setTypeName(cursor.getString(cursor.getColumnIndex("type_name")));
            this.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            this.setPath(cursor.getString(cursor.getColumnIndex("path")));
            this.setUsed(cursor.getInt(cursor.getColumnIndex("used")));
        } catch (Exception e) {
            throw new ConvertException("CursorConvertException on AudioInfo, " + e.getMessage());
        }
    }

    public ContentValues toContentValues() {
        return toContentValuesMask(dirtyFlags);
    }

    /**
     * Example: mask 10 (2|8) yields only name and url, and mask 63 yields all six columns.
     */
    public ContentValues toContentValuesMask(int mask) {
        ContentValues ret = new ContentValues();
        // All masks are small positive ints, so a test of > 0 is the same as != 0.
        if ((mask & 1) > 0)
            ret.put("id", this.getId());
        if ((mask & 2) > 0)
            ret.put("name", this.getName());
        if ((mask & 4) > 0)
            ret.put("type_name", this.getTypeName());
        if ((mask & 8) > 0)
            ret.put("url", this.getUrl());
        if ((mask & 16) > 0)
            ret.put("path", this.getPath());
        if ((mask & 32) > 0)
            ret.put("used", this.getUsed());

        return ret;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        dirtyFlags |= 1;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        dirtyFlags |= 2;
        this.name = name;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        dirtyFlags |= 4;
        this.typeName = typeName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        dirtyFlags |= 8;
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        dirtyFlags |= 16;
        this.path = path;
    }

    public void setUsed(int used) {
        dirtyFlags |= 32;
        this.used = used;
    }

    public int getUsed(){
        return this.used;
    }
}

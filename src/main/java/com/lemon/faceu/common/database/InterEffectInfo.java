/*
 * Row model for an effect table, with the same dirty-bit scheme as AudioInfo. Each setter marks
 * its column, toContentValues writes only the marked columns, and loadFromCursor sets every field
 * through the setters. copyStatusFrom pulls the download state of an already stored effect from
 * EffectStorage into this object and marks those three columns, so a later write keeps or resets
 * that state.
 */
package com.lemon.faceu.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

/**
 * Column bits: id 1, type 2, version 4, zippath 8, downloaded 16, unzippath 32, use_time 64,
 * cn_name 128, mutual 512, display_length 1024, has_text 2048. Bit 256 is not used.
 */
public class InterEffectInfo {
    long id;
    int type;
    int version;
    String zipPath;
    int downloaded;
    String unzipPath;
    long useTime;
    String cnName;
    int mutual;
    int displayLength;
    int hasText;

    // Bit mask of the columns that have been set through the setters
    int dirtyFlags = 0;

    /**
     * Fields keep Java defaults: strings are null and numbers are 0.
     */
    public InterEffectInfo() {}

    /**
     * dirtyFlags is not copied, so the copy has mask 0 until a setter or copyStatusFrom is called.
     */
    public InterEffectInfo(InterEffectInfo effectInfo) {
        this.id = effectInfo.id;
        this.type = effectInfo.type;
        this.version = effectInfo.version;
        this.zipPath = effectInfo.zipPath;
        this.downloaded = effectInfo.downloaded;
        this.unzipPath = effectInfo.unzipPath;
        this.useTime = effectInfo.useTime;
        this.cnName = effectInfo.cnName;
        this.mutual = effectInfo.mutual;
        this.displayLength = effectInfo.displayLength;
        this.hasText = effectInfo.hasText;
    }

    /**
     * After a full load the mask is 255 + 512 + 1024 + 2048 = 3839.
     */
    public void loadFromCursor(Cursor cursor) throws ConvertException {
        try {
            this.setId(cursor.getLong(cursor.getColumnIndex("id")));
            this.setType(cursor.getInt(cursor.getColumnIndex("type")));
            this.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            this.setZipPath(cursor.getString(cursor.getColumnIndex("zippath")));
            this.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")));
            this.setUnzipPath(cursor.getString(cursor.getColumnIndex("unzippath")));
            this.setUseTime(cursor.getLong(cursor.getColumnIndex("use_time")));
            this.setCnName(cursor.getString(cursor.getColumnIndex("cn_name")));
            this.setMutual(cursor.getInt(cursor.getColumnIndex("mutual")));
            this.setDisplayLength(cursor.getInt(cursor.getColumnIndex("display_length")));
            this.setHasText(cursor.getInt(cursor.getColumnIndex("has_text")));
        } catch (Exception e) {
            // Any lookup or read error, including a missing column (index -1), surfaces as
            // ConvertException. Earlier fields stay set.
            throw new ConvertException("CursorConvertException on EffectInfo, " + e.getMessage());
        }
    }

    public ContentValues toContentValues() {
        return toContentValuesMask(dirtyFlags);
    }

    /**
     * Example: mask 112 (16|32|64) yields downloaded, unzippath and use_time, exactly the set that
     * copyStatusFrom marks.
     */
    public ContentValues toContentValuesMask(int mask) {
        ContentValues ret = new ContentValues();
        if ((mask & 1) > 0)
            ret.put("id", this.getId());
        if ((mask & 2) > 0)
            ret.put("type", this.getType());
        if ((mask & 4) > 0)
            ret.put("version", this.getVersion());
        if ((mask & 8) > 0)
            ret.put("zippath", this.getZipPath());
        if ((mask & 16) > 0)
            ret.put("downloaded", this.getDownloaded());
        if ((mask & 32) > 0)
            ret.put("unzippath", this.getUnzipPath());
        if ((mask & 64) > 0)
            ret.put("use_time", this.getUseTime());
        if ((mask & 128) > 0)
            ret.put("cn_name", this.getCnName());
        // No test for bit 256 exists, so setting it adds nothing.
        if ((mask & 512) > 0)
            ret.put("mutual", this.getMutual());
        if ((mask & 1024) > 0)
            ret.put("display_length", this.getDisplayLength());
        if ((mask & 2048) > 0) {
            ret.put("has_text", this.getHasText());
        }
        return ret;
    }

    public long getId() {
        return id;
    }

    /**
     * id is a long here, while copyStatusFrom takes an int id.
     */
    public void setId(long id) {
        dirtyFlags |= 1;
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        dirtyFlags |= 2;
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        dirtyFlags |= 4;
        this.version = version;
    }

    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        dirtyFlags |= 8;
        this.zipPath = zipPath;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(int downloaded) {
        dirtyFlags |= 16;
        this.downloaded = downloaded;
    }

    public String getUnzipPath() {
        return unzipPath;
    }

    public void setUnzipPath(String unzipPath) {
        dirtyFlags |= 32;
        this.unzipPath = unzipPath;
    }

    public long getUseTime() {
        return useTime;
    }

    public void setUseTime(long useTime) {
        dirtyFlags |= 64;
        this.useTime = useTime;
    }

    public String getCnName() {
        return cnName;
    }

    public void setCnName(String cnName) {
        this.dirtyFlags |= 128;
        this.cnName = cnName;
    }

    public int getMutual() {
        return mutual;
    }

    public void setMutual(int mutual) {
        // 512 is used for mutual rather than the next bit, 256.
        this.dirtyFlags |= 512;
        this.mutual = mutual;
    }

    public int getDisplayLength() {
        return displayLength;
    }

    public void setDisplayLength(int displayLength) {
        this.dirtyFlags |= 1024;
        this.displayLength = displayLength;
    }

    public void setHasText(int hasText) {
        dirtyFlags |= 2048;
        this.hasText = hasText;
    }

    public int getHasText() {
        return this.hasText;
    }

    // Takes downloaded, unzip path and use time from the stored effect, or resets them when none is stored
    public void copyStatusFrom(int id, EffectStorage storage) {
        // The three bits are set before the lookup, so these columns are written whether or not a
        // stored effect is found.
        this.dirtyFlags |= 16;
        this.dirtyFlags |= 32;
        this.dirtyFlags |= 64;
        // The lookup result is used only for its three status fields. Nothing else in this object
        // changes.
        InterEffectInfo effect = storage.getEffectInfo(id);
        if (null == effect) {
            // With no stored effect, the state is reset to 0, "" and 0 rather than left as it was.
            this.downloaded = 0;
            this.unzipPath = "";
            this.useTime = 0;
        } else {
            // The fields are assigned directly, not through the setters. The bits are already set
            // above.
            this.downloaded = effect.getDownloaded();
            this.unzipPath = effect.getUnzipPath();
            this.useTime = effect.getUseTime();
        }
    }

    /**
     * Exposes the mask so callers can pass it, or a subset of it, to toContentValuesMask.
     */
    public int getDirtyFlags() {
        return dirtyFlags;
    }
}

/*
 * Holds one emoji row (id, name, short URL, thumb URL) and records in dirtyMask which fields were
 * set, so toContentValues writes only those columns. Setters and readFromCursor set the bits: 1
 * id, 2 name, 4 shorturl, 8 thumburl. No shown code clears them. flagged is a runtime-only marker
 * that is never read from or written to the database.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class EmojiInfo {
    String mName;
    String thumbUrl;
    String shortUrl;
    long emojiId;
    boolean flagged = false;
    int dirtyMask = 0;

    public EmojiInfo() {

    }

    /**
     * Copies the four data fields but not dirtyMask or flagged. A copy starts with mask 0, so its
     * toContentValues is empty until a setter runs.
     */
    public EmojiInfo(EmojiInfo copy) {
        this.emojiId = copy.emojiId;
        this.mName = copy.mName;
        this.shortUrl = copy.shortUrl;
        this.thumbUrl = copy.thumbUrl;
    }

    /**
     * Goes through the setters, so a successful read leaves mask 15 and toContentValues returns
     * all four columns. Any exception while reading is rethrown as ConvertException.
     */
    public void readFromCursor(Cursor cursor) throws ConvertException {
        try {
            setId(cursor.getInt(cursor.getColumnIndex("id")));
            setName(cursor.getString(cursor.getColumnIndex("name")));
            setShortUrl(cursor.getString(cursor.getColumnIndex("shorturl")));
            setThumbUrl(cursor.getString(cursor.getColumnIndex("thumburl")));
        } catch (Exception e) {
            throw new ConvertException("CursorConvertException on EmojiInfo, ", e);
        }
    }

    public ContentValues toContentValues() {
        return toContentValuesForMask(this.dirtyMask);
    }

    /**
     * Example: mask 6 (2 | 4) gives only name and shorturl. Bits above 8 are ignored.
     */
    public ContentValues toContentValuesForMask(int mask) {
        ContentValues cv = new ContentValues();
        if ((mask & 1) > 0) {
            cv.put("id", Long.valueOf(getId()));
        }
        if ((mask & 2) > 0) {
            cv.put("name", getName());
        }
        if ((mask & 4) > 0) {
            cv.put("shorturl", getShortUrl());
        }
        if ((mask & 8) > 0) {
            cv.put("thumburl", getThumbUrl());
        }
        return cv;
    }

    public String getShortUrl() {
        return this.shortUrl;
    }

    public void setShortUrl(String url) {
        this.dirtyMask |= 4;
        this.shortUrl = url;
    }

    public String getThumbUrl() {
        return this.thumbUrl;
    }

    public void setThumbUrl(String url) {
        this.dirtyMask |= 8;
        this.thumbUrl = url;
    }

    public String getName() {
        return this.mName;
    }

    public void setName(String name) {
        this.dirtyMask |= 2;
        this.mName = name;
    }

    public long getId() {
        return this.emojiId;
    }

    public void setId(long uid) {
        this.dirtyMask |= 1;
        this.emojiId = uid;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void setFlagged(boolean flagic) {
        this.flagged = flagic;
    }
}

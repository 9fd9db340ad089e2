/*
 * Holds one tb_stories row and tracks in a bit mask which fields have been assigned since
 * construction. Each setter ORs in its own bit, and toContentValues() emits only the columns whose
 * bits are set, so a partly filled object updates just those columns. readFromCursor goes through
 * the setters, so a loaded object has all nine bits set and writes every column.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class StoryInfo {
    long localId;
    long storyId;
    String sendUid;
    int status;
    int burnTime;
    String videoUrl;
    String coverUrl;
    String thumbUrl;
    String thumbEndUrl;


    /**
     * Bits: id 0x01, send_uid 0x02, story_id 0x04, burn_time 0x08, status 0x10, video_url 0x20,
     * cover_url 0x40, thumb_url 0x80, thumb_end_url 0x100; all nine together make 0x1FF.
     */
    int dirtyFlags;


    public StoryInfo() {
        dirtyFlags = 0;
    }

    /**
     * Copies the nine column values but not dirtyFlags, so the copy starts at 0 and
     * toContentValues() on it returns no columns until a setter runs.
     */
    public StoryInfo(final StoryInfo infoFrom) {
        localId = infoFrom.localId;
        storyId = infoFrom.storyId;
        sendUid = infoFrom.sendUid;
        status = infoFrom.status;
        burnTime = infoFrom.burnTime;
        videoUrl = infoFrom.videoUrl;
        coverUrl = infoFrom.coverUrl;
        thumbUrl = infoFrom.thumbUrl;
        thumbEndUrl = infoFrom.thumbEndUrl;
    }


    /**
     * Looks columns up by name, so their order in the query does not matter; any exception while
     * reading is rethrown as ConvertException.
     */
    public void readFromCursor(Cursor cursor) throws ConvertException {
        try {
            setLocalId(cursor.getLong(cursor.getColumnIndex("id")));
            setSendUid(cursor.getString(cursor.getColumnIndex("send_uid")));
            setStoryId(cursor.getLong(cursor.getColumnIndex("story_id")));
            setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            setBurnTime(cursor.getInt(cursor.getColumnIndex("burn_time")));
            setVideoUrl(cursor.getString(cursor.getColumnIndex("video_url")));
            setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
            setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));
            setThumbEndUrl(cursor.getString(cursor.getColumnIndex("thumb_end_url")));
        } catch (Exception ex) {
            throw new ConvertException("CursorConvertException on MsgInfo, ", ex);
        }
    }

    public ContentValues toContentValues() {
        return toContentValues(dirtyFlags);
    }

    /**
     * Each bit is tested on its own: flags 0x11 yield only id and status, and 0 yields an empty
     * ContentValues.
     */
    public ContentValues toContentValues(int flags) {
        ContentValues values = new ContentValues();
        if ((flags & 0x01) > 0) {
            values.put("id", getLocalId());
        }
        if ((flags & 0x02) > 0) {
            values.put("send_uid", getSendUid());
        }
        if ((flags & 0x04) > 0) {
            values.put("story_id", getStoryId());
        }
        if ((flags & 0x10) > 0) {
            values.put("status", getStatus());
        }
        if ((flags & 0x08) > 0) {
            values.put("burn_time", getBurnTime());
        }

        if ((flags & 0x20) > 0) {
            values.put("video_url", getVideoUrl());
        }
        if ((flags & 0x40) > 0) {
            values.put("cover_url", getCoverUrl());
        }
        if ((flags & 0x80) > 0) {
            values.put("thumb_url", getThumbUrl());
        }
        if ((flags & 0x100) > 0) {
            values.put("thumb_end_url", getThumbEndUrl());
        }
        return values;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.dirtyFlags |= 1;
        this.localId = localId;
    }

    public long getStoryId() {
        return storyId;
    }

    public void setStoryId(long storyId) {
        this.dirtyFlags |= 4;
        this.storyId = storyId;
    }

    public String getSendUid() {
        return sendUid;
    }

    public void setSendUid(String sendUid) {
        this.dirtyFlags |= 2;
        this.sendUid = sendUid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.dirtyFlags |= 0x10;
        this.status = status;
    }

    public int getBurnTime() {
        return burnTime;
    }

    public void setBurnTime(int burnTime) {
        this.dirtyFlags |= 8;
        this.burnTime = burnTime;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.dirtyFlags |= 0x20;
        this.videoUrl = videoUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.dirtyFlags |= 0x40;
        this.coverUrl = coverUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.dirtyFlags |= 0x80;
        this.thumbUrl = thumbUrl;
    }

    public String getThumbEndUrl() {
        return thumbEndUrl;
    }

    public void setThumbEndUrl(String thumbEndUrl) {
        this.dirtyFlags |= 0x100;
        this.thumbEndUrl = thumbEndUrl;
    }

    /**
     * StoriesStorage.updateStatus passes this mask to its listeners.
     */
    public int getDirtyFlags() {
        return dirtyFlags;
    }

}

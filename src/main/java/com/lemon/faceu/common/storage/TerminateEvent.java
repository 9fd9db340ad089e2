/*
 * One faceu_statistics_terminate row with an id, a type and a content string; type and content
 * default to empty strings. The setters OR dirty bits into dirtyFlags, and buildContentValues maps
 * those bits to columns. The id column is never written.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class TerminateEvent {
    private long id;
    private String eventType = "";
    private String eventContent = "";
    int dirtyFlags;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        dirtyFlags |= 1;
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        dirtyFlags |= 2;
        this.eventType = eventType;
    }

    public String getEventContent() {
        return eventContent;
    }

    public void setEventContent(String eventContent) {
        // Mask 3 sets both 0x1 and 0x2, so after this call event_type is written together with
        // event_content.
        dirtyFlags |= 3;
        this.eventContent = eventContent;
    }


    /**
     * read data from cursor
     */
    public void readFromCursor(Cursor cursor) throws ConvertException {
        // Reads through the setters, marking every bit; any failure is wrapped in
        // ConvertException.
        try {
            this.setId(cursor.getLong(cursor.getColumnIndex("tern_event_id")));
            this.setEventType(cursor.getString(cursor.getColumnIndex("event_type")));
            this.setEventContent(cursor.getString(cursor.getColumnIndex("event_content")));
        } catch (Exception e) {
            throw new ConvertException("convert failed", e);
        }
    }

    /**
     * event_content is written when bit 0x1 or bit 0x2 is set, and event_type only when bit 0x2 is
     * set. For example, flags 0x1 from setId alone still write event_content.
     */
    public ContentValues buildContentValues(int flags) {
        ContentValues values = new ContentValues();
        if ((0x3 & flags) > 0) {
            values.put("event_content", this.getEventContent());
        }
        if ((0x2 & flags) > 0) {
            values.put("event_type", this.getEventType());
        }
        return values;
    }

    public ContentValues toContentValues(){
        return buildContentValues(dirtyFlags);
    }
}

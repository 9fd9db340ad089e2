/*
 * One faceu_statistics row, holding an id and a text value. The setters mark dirty bit 0x1 for the
 * id and 0x2 for the value.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class StatisticsEvent {
    private String eventValue = null;
    private int eventId;
    private int dirtyFlags = 0;

    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String value) {
        dirtyFlags |= 2;
        eventValue = value;
    }

    /**
     * Returns the stored int id widened to long.
     */
    public long getEventId() {
        return eventId;
    }

    public void setEventId(int id) {
        dirtyFlags |= 1;
        eventId = id;
    }

    /**
     * read data from cursor
     */
    public void readFromCursor(Cursor cursor) throws ConvertException {
        // Fills both fields through the setters, marking both bits; any failure becomes a
        // ConvertException that wraps the cause.
        try {
            this.setEventId(cursor.getInt(cursor.getColumnIndex("event_id")));
            this.setEventValue(cursor.getString(cursor.getColumnIndex("event_value")));
        } catch (Exception e) {
            throw new ConvertException("convert failed", e);
        }
    }

    /**
     * Only event_value is ever written; event_id is left to the table's autoincrement key.
     */
    public ContentValues buildContentValues(int flags) {
        ContentValues values = new ContentValues();
        if ((2 & flags) > 0) {
            values.put("event_value", this.getEventValue());
        }
        return values;
    }

    public ContentValues toContentValues() {
        return buildContentValues(dirtyFlags);
    }


}

/*
 * Holds one face model's name and level as a row of the face_model_level_v2 table, loading it from
 * a Cursor and turning it back into ContentValues. Each setter records a bit in dirtyFlags (name
 * 0x1, level 0x2), and toContentValues writes only the columns whose bits are set.
 */
package com.lemon.faceu.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class FaceModelLevel {

    String faceModelName;

    int level;
    /**
     * Bits accumulate as setters run; no method here clears them.
     */
    int dirtyFlags = 0;

    public FaceModelLevel() {
        // do nothing
    }

    /**
     * Copies the two values but not dirtyFlags, so a copy's toContentValues returns empty values
     * until a setter is called on it.
     */
    public FaceModelLevel(FaceModelLevel original) {
        this.faceModelName = original.faceModelName;
        this.level = original.level;
    }

    public void loadFromCursor(Cursor cursor) throws ConvertException {
        try {
            this.setFaceModelName(cursor.getString(cursor.getColumnIndex("face_model_name")));
            this.setLevel(cursor.getInt(cursor.getColumnIndex("face_model_level")));
        } catch (Exception e) {
            throw new ConvertException("CursorConvertException on Defor11Name, " + e.getMessage());
        }
    }

    public ContentValues toContentValues() {
        return toContentValuesMasked(dirtyFlags);
    }

    public ContentValues toContentValuesMasked(int flag) {
        ContentValues values = new ContentValues();
        if ((flag & 0x1) > 0) {
            values.put("face_model_name", faceModelName);
        }
        if ((flag & 0x2) > 0) {
            values.put("face_model_level", level);
        }
        return values;
    }

    public void setFaceModelName(String faceModelName) {
        dirtyFlags |= 0x1;
        this.faceModelName = faceModelName;
    }

    public void setLevel(int level) {
        dirtyFlags |= 0x2;
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}

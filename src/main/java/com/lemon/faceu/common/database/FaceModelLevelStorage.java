/*
 * Reads and writes per-name face model levels in the face_model_level_v2 table, keeping
 * FaceModelLevel objects in the StringKeyCache it extends. getLevel checks the cache first, then
 * the database via queryByName, then falls back to the caller's default. setLevel looks the name
 * up to choose between insert and update, writes a row with both columns, and then calls
 * evictEntry for that name whether or not the write succeeded.
 */
package com.lemon.faceu.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.storage.StringKeyCache;
import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

@NBSInstrumented
public class FaceModelLevelStorage extends StringKeyCache {

    PhotoDatabaseHelper dbHelper;

    public FaceModelLevelStorage(PhotoDatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public int getLevel(String faceModelName, int defaultLevel) {
        FaceModelLevel faceModelLevel = (FaceModelLevel) getEntry(faceModelName);
        if (null != faceModelLevel ) {
            return faceModelLevel.getLevel();
        } else {
            faceModelLevel = queryByName(faceModelName);
            if (null != faceModelLevel) {
                return faceModelLevel.getLevel();
            } else {
                return defaultLevel;
            }
        }
    }

    /**
     * Queries on face_model_name and, when a row exists, loads it and stores it in the cache under
     * localName. With no row, the getEntry result is returned as is. A row that fails to convert
     * is logged and yields null. The cursor is closed whether or not a row was found.
     */
    private FaceModelLevel queryByName(String localName) {
        FaceModelLevel FaceModelLevel = (FaceModelLevel) getEntry(localName);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] args = {localName};
        Cursor c = NBSSQLiteInstrumentation.query(db, "face_model_level_v2", null, "face_model_name=?", args, null, null, null, null);
        if (c.moveToFirst()) {
            FaceModelLevel = new FaceModelLevel();
            try {
                FaceModelLevel.loadFromCursor(c);
                putEntry(localName, FaceModelLevel);
            } catch (ConvertException e) {
                Logger.e("Defor11LevelStorage", "getMsgInfoByLocalId failed, " + e.getMessage());
                FaceModelLevel = null;
            }
        }

        c.close();

        return FaceModelLevel;
    }

    public void setLevel(String localName, int level) {
        boolean result;
        FaceModelLevel info = queryByName(localName);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        FaceModelLevel levelInfo = new FaceModelLevel();
        levelInfo.setFaceModelName(localName);
        levelInfo.setLevel(level);

        // With no existing entry the row is inserted, otherwise it is updated by name. Both
        // setters ran, so values hold both columns. Insert reports failure as -1 and update as
        // zero rows changed, and either case leaves result false.
        if (null == info) {
            ContentValues values = levelInfo.toContentValues();
            result = -1 !=  NBSSQLiteInstrumentation.insert(db, "face_model_level_v2", null, values);
        } else {
            ContentValues values = levelInfo.toContentValues();
            String[] args = {localName};
            result = 0 <  NBSSQLiteInstrumentation.update(db, "face_model_level_v2", values, "face_model_name=?", args);
        }

        this.evictEntry(localName);
        if (!result) {
            Logger.e("Defor11LevelStorage", "update FaceModelLevel for [%s] failed", localName);
        }
    }

    protected FaceModelLevel copyLevel(FaceModelLevel original) {
        return new FaceModelLevel(original);
    }
    @Override
    protected Object copyEntry(Object original) {
        return copyLevel((FaceModelLevel) original);
    }
}

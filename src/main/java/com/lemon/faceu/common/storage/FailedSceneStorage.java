/*
 * Reads and writes the failed_scene table through the helper's database and builds each write from
 * FailedScene dirty flags. An insert starts a record at try count 1; callers then find records by
 * id or by type, update chosen columns, change the status, or delete by id. resetProcessing moves
 * every status-1 row back to status 0. Each database call goes through the instrumentation wrapper
 * when the handle is an SQLiteDatabase.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@NBSInstrumented
public class FailedSceneStorage extends LongKeyCache {
    /**
     * Set by the constructor and cleared by close; every method dereferences it, so a call made
     * after close throws NullPointerException.
     */
    FaceuDbOpenHelper helper;

    /**
     * Cache copy hook; returns a new FailedScene with the same field values and dirty bits.
     */
    @Override
    protected Object copyEntry(Object o) {
        return copyOf((FailedScene) o);
    }

    public FailedSceneStorage(FaceuDbOpenHelper helper) {
        super();
        this.helper = helper;
    }

    public void close() {
        helper = null;
    }

    /**
     * The new scene has bits 0x2, 0x4, 0x8 and 0x10 set, so all four non-key columns are written
     * and the row id comes from the insert. Returns that id, or -1 on failure.
     */
    public long insertScene(int type, byte[] data, int status) {
        SQLiteDatabase db = helper.getWritableDatabase();
        FailedScene scene = new FailedScene();
        scene.setTryCount(1);
        scene.setType(type);
        scene.setData(data);
        scene.setStatus(status);
        ContentValues values = scene.toContentValues();
        long value = -1;
        if (!(db instanceof SQLiteDatabase)) {
            value = db.insert("failed_scene", null, values);
        } else {
            value = NBSSQLiteInstrumentation.insert(db, "failed_scene", null, values);
        }
        return value;
    }

    /**
     * Returns true when at least one row matched the id.
     */
    public boolean deleteScene(long failed_id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] argus = new String[]{
                String.valueOf(failed_id)};
        int affectedCount = 0;
        if (!(db instanceof SQLiteDatabase)) {
            affectedCount = db.delete("failed_scene", "failed_id=?", argus);
        } else {
            affectedCount = NBSSQLiteInstrumentation.delete(db, "failed_scene", "failed_id=?", argus);
        }
        return 0 != affectedCount;
    }

    /**
     * Only bit 0x10 is dirty, so the update changes failed_status alone. It returns true whenever
     * the update count is not -1, which includes zero matching rows.
     */
    public boolean setStatus(long failed_id, int status) {
        SQLiteDatabase db = helper.getWritableDatabase();
        FailedScene scene = new FailedScene();
        scene.setStatus(status);
        ContentValues values = scene.toContentValues();
        String[] argus = new String[]{
                String.valueOf(failed_id)};
        int affectedCount = 0;
        if (!(db instanceof SQLiteDatabase)) {
            affectedCount =
                    db.update("failed_scene", values, "failed_id=?", argus);
        } else {
            affectedCount = NBSSQLiteInstrumentation.update(db, "failed_scene", values, "failed_id=?", argus);
        }
        return -1 != affectedCount;
    }

    /**
     * The flags argument, not the scene's own dirty bits, chooses the columns; for example, 0x8
     * writes only the try count. The row is matched by getFailedId, so the scene needs its id
     * already read or set.
     */
    public boolean updateScene(FailedScene scene, int flags) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = scene.buildContentValues(flags);
        String[] argus = new String[]{
                String.valueOf(scene.getFailedId())};
        int affectedCount = 0;
        if (!(db instanceof SQLiteDatabase)) {
            affectedCount =
                    db.update("failed_scene", values, "failed_id=?", argus);
        } else {
            affectedCount = NBSSQLiteInstrumentation.update(db, "failed_scene", values, "failed_id=?", argus);
        }
        return -1 != affectedCount;
    }

    /**
     * The id is formatted with Locale.ENGLISH so its digits stay ASCII. Returns null when no row
     * exists or the conversion fails.
     */
    public FailedScene findScene(long failed_id) {
        return querySingle(String.format(Locale.ENGLISH, "select * from %s where %s=%d",
                "failed_scene", "failed_id", failed_id));
    }

    /**
     * Reads only column 0 (failed_id) of each matching row, in cursor order, and returns an empty
     * list when nothing matches.
     */
    public List<Long> findIdsByType(int type) {
        List<Long> ids = new ArrayList<Long>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql =
                String.format(Locale.ENGLISH, "select %s from %s where %s=%d", "failed_id", "failed_scene", "failed_type", type);
        Cursor cursor = null;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(sql, null);
        } else {
            cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        }
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(0);
                ids.add(id);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return ids;
    }

    /**
     * Resets every scene with status 1 back to status 0.
     */
    public int resetProcessing() {
        SQLiteDatabase db = helper.getWritableDatabase();
        FailedScene scene = new FailedScene();
        scene.setStatus(0);
        ContentValues values = scene.toContentValues();
        String[] argus = new String[]{
                String.valueOf(1)};
        int affectedCount = 0;
        if (!(db instanceof SQLiteDatabase)) {
            affectedCount =
                    db.update("failed_scene", values, "failed_status=?", argus);
        } else {
            affectedCount = NBSSQLiteInstrumentation.update(db, "failed_scene", values, "failed_status=?", argus);
        }
        return affectedCount;
    }

    /**
     * Converts only the first result row. A conversion failure is logged and yields null instead
     * of throwing, and the cursor is closed before returning.
     */
    FailedScene querySingle(String sql) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        if (!(db instanceof SQLiteDatabase))

        {
            cursor = db.rawQuery(sql, null);
        } else

        {
            cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        }

        FailedScene scene = null;
        if (cursor.moveToFirst()) {
            try {
                scene = new FailedScene();
                scene.readFromCursor(cursor);
            } catch (ConvertException e) {
                Logger.e("FailedSceneStorage", "convert from cursor failed, " + e.getMessage());
                scene = null;
            }
        }
        cursor.close();
        return scene;
    }

    protected FailedScene copyOf(FailedScene scene) {
        return new FailedScene(scene);
    }

}

/*
 * Reads and writes rows of the emoji table through FaceuDbOpenHelper, converting them with
 * EmojiInfo. getEmoji reads one row by id straight from the database. insertEmojis writes a batch
 * in one transaction, updating rows whose id exists and inserting the rest. Apart from supplying
 * copyEntry through copyEmoji, the shown methods do not use the inherited long-keyed cache.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.List;
import java.util.Locale;

@NBSInstrumented
public class EmojiStorage extends LongKeyCache {
    FaceuDbOpenHelper dbHelper;

    public EmojiStorage(FaceuDbOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Later calls fail with a NullPointerException on the null helper.
     */
    public void close() {
        this.dbHelper = null;
    }

    /**
     * The id is formatted into the SQL as a decimal number. Returns null when no row matches or
     * conversion fails.
     */
    public EmojiInfo getEmoji(long id) {
        SQLiteDatabase asyncDB = this.dbHelper.getReadableDatabase();
        String q = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d", new Object[]{"emoji", "id", Long.valueOf(id)});
        Cursor cursor = !(asyncDB instanceof SQLiteDatabase) ? asyncDB.rawQuery(q, null) : NBSSQLiteInstrumentation.rawQuery(asyncDB, q, null);
        EmojiInfo info = null;
        if (cursor.moveToFirst()) {
            info = new EmojiInfo();
            try {
                info.readFromCursor(cursor);
            } catch (ConvertException e) {
                Logger.e("EmojiStorage", "convert failed, " + e.getMessage());
                info = null;
            }
        }
        cursor.close();
        return info;
    }

    /**
     * All-or-nothing: stops at the first item whose update changes no row or whose insert returns
     * -1, and commits only when every item succeeded; otherwise endTransaction in finally rolls
     * back. An empty list leaves isSuccess false, so nothing is committed and false is returned.
     * Example: with three items where the second update changes no row, the loop breaks and the
     * first item's write is undone.
     */
    public boolean insertEmojis(List<EmojiInfo> infos) {
        SQLiteDatabase asyncDB = this.dbHelper.getWritableDatabase();
        boolean isSuccess = false;
        asyncDB.beginTransaction();
        try {
        for (int i = 0; i < infos.size(); i++) {
            EmojiInfo info = infos.get(i);
            String q = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=%d", new Object[]{"id", "emoji", "id", Long.valueOf(info.getId())});
            Cursor cursor = !(asyncDB instanceof SQLiteDatabase) ? asyncDB.rawQuery(q, null) : NBSSQLiteInstrumentation.rawQuery(asyncDB, q, null);
            boolean isFounded = cursor.moveToFirst();
            cursor.close();
            if (isFounded) {
                // Only columns whose dirty bits are set are written, so the row's other columns
                // keep their values.
                ContentValues cv = info.toContentValues();
                String[] args = new String[1];
                args[0] = String.valueOf(info.getId());
                int ret = !(asyncDB instanceof SQLiteDatabase) ? asyncDB.update("emoji", cv, "id=?", args) : NBSSQLiteInstrumentation.update(asyncDB, "emoji", cv, "id=?", args);
                if (ret != 0) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            } else {
                ContentValues cv = info.toContentValues();
                long rowId = !(asyncDB instanceof SQLiteDatabase) ? asyncDB.insert("emoji", null, cv) : NBSSQLiteInstrumentation.insert(asyncDB, "emoji", null, cv);
                if (-1L != rowId) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            }
            if (!isSuccess) {
                break;
            }
        }
        if (isSuccess) {
            asyncDB.setTransactionSuccessful();
        }
        } finally {
            asyncDB.endTransaction();
        }
        return isSuccess;
    }

    /**
     * The copy has a zero dirty mask, because the EmojiInfo copy constructor does not copy it.
     */
    protected EmojiInfo copyEmoji(EmojiInfo source) {
        return new EmojiInfo(source);
    }

    @Override
    protected Object copyEntry(Object source) {
        return copyEmoji((EmojiInfo) source);
    }
}

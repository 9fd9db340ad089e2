/*
 * Persists ChatMessageUtils records in the minorityext table through the helper passed in.
 * insertPayload wraps a type and a byte array in a record and hands it to insertRecord, which
 * writes the row and notifies the cache listeners. findById reads one row back, and loadPayload
 * unpacks that row's bytes into a MinorityExtPayload with MessagePack. close drops the helper, so
 * any data call made after it throws a NullPointerException.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.io.IOException;
import java.util.Locale;

import org.msgpack.MessagePack;

@NBSInstrumented
public class MinorityExtStorage extends LongKeyCache<ChatMessageUtils> {
    FaceuDbOpenHelper dbHelper;

    public MinorityExtStorage(FaceuDbOpenHelper dbOpenHelper) {
        dbHelper = dbOpenHelper;
    }

    public void close() {
        dbHelper = null;
    }

    public long insertPayload(int type, byte[] data) {
        ChatMessageUtils ex = new ChatMessageUtils();
        ex.setType(type);
        ex.setData(data);
        return insertRecord(ex);
    }

    public long insertRecord(ChatMessageUtils ex) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = ex.toContentValues();
        long rowid;
        // Both branches run the same insert, and the instrumented branch is taken whenever db is a
        // non-null SQLiteDatabase.
        if (!(db instanceof SQLiteDatabase)) {
            rowid = db.insert("minorityext", null, values);
        } else {
            rowid = NBSSQLiteInstrumentation.insert(db, "minorityext", null, values);
        }
        // Listeners receive the new row id and the record's dirty flags, even when the insert
        // returned -1 because it failed.
        notifyListeners(0, rowid, ex.getDirtyFlags());
        return rowid;
    }

    public ChatMessageUtils findById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(Locale.ENGLISH, "select * from %s where %s=%d",
        "minorityext", "id", id);
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(sql, null);
        } else {
            cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        }
        ChatMessageUtils msgInfo = null;
        // Only the first row is read; no row, or a row that fails to convert, yields null, and in
        // both cases the cursor is closed below.
        if (cursor.moveToFirst()) {
            try {
                msgInfo = new ChatMessageUtils();
                msgInfo.readCursor(cursor);
            } catch (ConvertException e) {
                Logger.e("MinorityExtStorage", "convert failed, " + e.getMessage());
                msgInfo = null;
            }
        }
        cursor.close();
        return msgInfo;
    }

    public ChatMessageUtils.MinorityExtPayload loadPayload(long id) {
        ChatMessageUtils record = findById(id);
        ChatMessageUtils.MinorityExtPayload payload = null;
        if (record != null) {
            MessagePack msgpack = new MessagePack();
            try {
                // A missing record and an IOException while decoding the stored bytes both end in
                // null.
                payload = msgpack.read(record.getData(), ChatMessageUtils.MinorityExtPayload.class);
            } catch (IOException e) {
                Logger.e("MinorityExtStorage", "deserialize failed, " + e.getMessage());
                payload = null;
            }
        }
        return payload;
    }

    @Override
    protected ChatMessageUtils copyEntry(ChatMessageUtils original) {
        return new ChatMessageUtils(original);
    }
}

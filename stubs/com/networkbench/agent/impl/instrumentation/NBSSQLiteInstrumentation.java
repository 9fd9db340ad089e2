// Stand-in for Tingyun's (NBS) APM agent, com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation:
// runs each SQLite call on the given database and records it, with its time, in the trace.
package com.networkbench.agent.impl.instrumentation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.networkbench.agent.impl.TraceLog;

public class NBSSQLiteInstrumentation {
    public static void execSQL(SQLiteDatabase db, String sql) {
        long start = System.nanoTime();
        db.execSQL(sql);
        TraceLog.record("sql.execSQL", sql, start);
    }

    public static void execSQL(SQLiteDatabase db, String sql, Object[] bindArgs) {
        long start = System.nanoTime();
        db.execSQL(sql, bindArgs);
        TraceLog.record("sql.execSQL", sql, start);
    }

    public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
        long start = System.nanoTime();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        TraceLog.record("sql.rawQuery", sql, start);
        return cursor;
    }

    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection,
                               String[] selectionArgs, String groupBy, String having, String orderBy) {
        long start = System.nanoTime();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        TraceLog.record("sql.query", table, start);
        return cursor;
    }

    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection,
                               String[] selectionArgs, String groupBy, String having, String orderBy,
                               String limit) {
        long start = System.nanoTime();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        TraceLog.record("sql.query", table, start);
        return cursor;
    }

    public static long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        long start = System.nanoTime();
        long rowId = db.insert(table, nullColumnHack, values);
        TraceLog.record("sql.insert", table, start);
        return rowId;
    }

    public static int update(SQLiteDatabase db, String table, ContentValues values, String whereClause,
                             String[] whereArgs) {
        long start = System.nanoTime();
        int rows = db.update(table, values, whereClause, whereArgs);
        TraceLog.record("sql.update", table, start);
        return rows;
    }

    public static int delete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        long start = System.nanoTime();
        int rows = db.delete(table, whereClause, whereArgs);
        TraceLog.record("sql.delete", table, start);
        return rows;
    }
}

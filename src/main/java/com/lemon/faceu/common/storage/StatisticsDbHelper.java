/*
 * Opens the statistics database, whose file name doubles as the main table name, and creates two
 * tables: faceu_statistics for single-value events and faceu_statistics_terminate for typed events
 * with content. Both tables use autoincrement integer keys.
 */
package com.lemon.faceu.common.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

@NBSInstrumented
public class StatisticsDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases that already exist.
     */
    static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "faceu_statistics";

    public StatisticsDbHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * Both statements use "if not exists", so running them on a database that already has the
     * tables changes nothing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE if not exists " + DATABASE_NAME + " (event_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "event_value text)";
        if (!(db instanceof SQLiteDatabase))

        {
            db.execSQL(sql);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, sql);
        }

        String terminate_sql = "CREATE TABLE if not exists " + DATABASE_NAME + "_terminate" + " (tern_event_id INTEGER PRIMARY" +
                " KEY AUTOINCREMENT,event_type text,event_content text)";
        if (!(db instanceof SQLiteDatabase))

        {
            db.execSQL(terminate_sql);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, terminate_sql);
        }

    }

    /**
     * Creates only the terminate table and leaves the main table untouched, so an older database
     * gains the second table without losing events. It runs the same way for any old version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String terminate_sql = "CREATE TABLE if not exists " + DATABASE_NAME + "_terminate" + " (tern_event_id INTEGER PRIMARY" +
                " KEY AUTOINCREMENT,event_type text,event_content text)";
        if (!(db instanceof SQLiteDatabase))

        {
            db.execSQL(terminate_sql);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, terminate_sql);
        }

    }

}

/*
 * Creates and migrates the filter table for a SQLiteOpenHelper at schema version 3. A new database
 * gets all nine columns from onCreate. An older one gets the missing columns added by onUpgrade,
 * with one ALTER TABLE statement per column.
 */
package com.lemon.faceu.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

@NBSInstrumented
public class FilterDbHelper extends SQLiteOpenHelper {

    public FilterDbHelper(Context context, String dbName) {
        super(context, dbName, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE_SQL =
                "CREATE TABLE if not exists filter ("
                        + "id integer PRIMARY KEY,"
                        + "version integer,"
                        + "zippath text,"
                        + "downloaded integer,"
                        + "unzippath text,"
                        + "face integer,"
                        + "groupId integer,"
                        + "name text,"
                        + "type integer)";
        // db is declared as SQLiteDatabase, so for any non-null db this test is true and the
        // statement runs through NBSSQLiteInstrumentation.execSQL.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(CREATE_TABLE_SQL);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, CREATE_TABLE_SQL);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative: from version 1 all four columns are added, and from version 2
        // only groupId and name. ALTER TABLE appends columns at the end, so an upgraded table
        // orders its columns differently from a new one. FilterInfo reads columns by name, so the
        // order does not matter there.
        if (oldVersion < 2) {
            String SQL_ADD_TYPE = "alter table filter add type integer";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(SQL_ADD_TYPE);
            } else {
                NBSSQLiteInstrumentation.execSQL(db, SQL_ADD_TYPE);
            }
            String SQL_ADD_FACE = "alter table filter add face integer";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(SQL_ADD_FACE);
            } else {
                NBSSQLiteInstrumentation.execSQL(db, SQL_ADD_FACE);
            }
        }
        if (oldVersion <3) {
            String SQL_ADD_GROUP = "alter table filter add groupId integer";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(SQL_ADD_GROUP);
            } else {
                NBSSQLiteInstrumentation.execSQL(db, SQL_ADD_GROUP);
            }
            String SQL_ADD_NAME = "alter table filter add name text";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(SQL_ADD_NAME);
            } else {
                NBSSQLiteInstrumentation.execSQL(db, SQL_ADD_NAME);
            }

        }
    }
}

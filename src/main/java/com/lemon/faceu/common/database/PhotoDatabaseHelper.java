/*
 * Defines the SQLite schema for effect records and brings older databases up to schema version 7.
 * A new database gets the effects, inter_effects and face_model_level_v2 tables in their final
 * form in onCreate. onUpgrade instead applies cumulative steps keyed on the stored version, adding
 * the columns and tables that onCreate already includes. Each statement goes through
 * NBSSQLiteInstrumentation.execSQL when db is an SQLiteDatabase, and through db.execSQL otherwise.
 */
package com.lemon.faceu.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

@NBSInstrumented
public class PhotoDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passing 7 as the version to SQLiteOpenHelper makes onUpgrade run for any existing database
     * whose stored version is below 7. The null argument selects the default cursor factory.
     */
    public PhotoDatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, 7);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // For any non-null db the instanceof test holds, so each statement here runs through the
        // instrumentation wrapper. "if not exists" leaves a table that is already present
        // untouched rather than failing.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("CREATE TABLE if not exists effects (id integer PRIMARY KEY,type integer,"
                    + "version integer,zippath text,downloaded integer,unzippath text,use_time integer,"
                    + "mutual integer,display_length integer,has_text integer,cn_name text)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists effects (id integer PRIMARY KEY,type integer,"
                    + "version integer,zippath text,downloaded integer,unzippath text,use_time integer,"
                    + "mutual integer,display_length integer,has_text integer,cn_name text)");
        }
        // inter_effects has exactly the same column set as effects, so rows of either table share
        // one layout.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("CREATE TABLE if not exists inter_effects (id integer PRIMARY KEY,type integer,"
                    + "version integer,zippath text,downloaded integer,unzippath text,use_time integer,"
                    + "mutual integer,display_length integer,has_text integer,cn_name text)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists inter_effects (id integer PRIMARY KEY,type integer,"
                    + "version integer,zippath text,downloaded integer,unzippath text,use_time integer,"
                    + "mutual integer,display_length integer,has_text integer,cn_name text)");
        }
        // The model name is the primary key, so the table holds at most one level per face model
        // name.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("CREATE TABLE if not exists face_model_level_v2(face_model_name text PRIMARY KEY,face_model_level integer)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists face_model_level_v2(face_model_name text PRIMARY KEY,face_model_level integer)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are separate ifs, not else-ifs, so an old database runs every later step in
        // order. For example, oldVersion 3 skips the first two blocks and runs the <4, <6 and <7
        // blocks.
        if (oldVersion < 2) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("alter table effects add use_time integer");
            } else {
                NBSSQLiteInstrumentation.execSQL(db, "alter table effects add use_time integer");
            }
        }
        if (oldVersion < 3) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("alter table effects add cn_name text");
            } else {
                NBSSQLiteInstrumentation.execSQL(db, "alter table effects add cn_name text");
            }
        }
        // inter_effects is created here without has_text. Any database below 4 also passes the <6
        // block, which adds that column, so both tables end up with has_text.
        if (oldVersion < 4) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("CREATE TABLE if not exists inter_effects (id integer PRIMARY KEY,type integer,"
                        + "version integer,zippath text,downloaded integer,unzippath text,use_time integer,"
                        + "mutual integer,display_length integer,cn_name text)");
            } else {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists inter_effects (id integer PRIMARY KEY,type integer,"
                        + "version integer,zippath text,downloaded integer,unzippath text,use_time integer,"
                        + "mutual integer,display_length integer,cn_name text)");
            }
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("alter table effects add mutual integer");
            } else {
                NBSSQLiteInstrumentation.execSQL(db, "alter table effects add mutual integer");
            }
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("alter table effects add display_length integer");
            } else {
                NBSSQLiteInstrumentation.execSQL(db, "alter table effects add display_length integer");
            }
        }
        // No step is keyed on version 5, so databases at 4 and 5 take the same path from here. The
        // inter_effects alter needs that table to exist, which the <4 block ensures for databases
        // coming from below 4.
        if (oldVersion < 6) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("alter table effects add has_text integer");
            } else {
                NBSSQLiteInstrumentation.execSQL(db, "alter table effects add has_text integer");
            }
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("alter table inter_effects add has_text integer");
            } else {
                NBSSQLiteInstrumentation.execSQL(db, "alter table inter_effects add has_text integer");
            }
        }
        // Databases at version 6 or below gain the model-level table with the same definition
        // onCreate uses.
        if (oldVersion < 7) {
            // 新建新的表
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("CREATE TABLE if not exists face_model_level_v2(face_model_name text PRIMARY KEY,face_model_level integer)");
            } else {
                NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE if not exists face_model_level_v2(face_model_name text PRIMARY KEY,face_model_level integer)");
            }
        }
    }
}

/*
 * Opens the named photo album database at schema version 1 and, when the file is first created,
 * makes the photoalbum table whose columns match those EffectInfo reads and writes, with localid
 * as the integer primary key.
 */
package com.lemon.faceu.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

@NBSInstrumented
public class PhotoAlbumHelper extends SQLiteOpenHelper {
    public PhotoAlbumHelper(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    /**
     * The "if not exists" clause lets the statement run against a database that already has the
     * table without failing.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase){
        if(!(sqLiteDatabase instanceof SQLiteDatabase)){
            sqLiteDatabase.execSQL("CREATE TABLE if not exists photoalbum (localid integer PRIMARY KEY,filepath text,fileiconpath text,id integer,savetime integer,haveface integer,strpointx text,strpointy text,isdelete integer)");
        }else{
            NBSSQLiteInstrumentation.execSQL(sqLiteDatabase, "CREATE TABLE if not exists photoalbum (localid integer PRIMARY KEY,filepath text,fileiconpath text,id integer,savetime integer,haveface integer,strpointx text,strpointy text,isdelete integer)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }
}

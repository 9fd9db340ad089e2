/*
 * Wraps a Context so that database files resolve inside a directory given by the caller.
 * getDatabasePath builds the path, and both openOrCreateDatabase overloads open that path
 * directly, so a database opened by name through this context lands in dbDirectory; the mode
 * argument plays no part.
 */
package com.lemon.faceu.common.storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;

public class DatabaseDirContext extends ContextWrapper {
    private String dbDirectory;

    public DatabaseDirContext(Context base, String dbDir) {
        super(base);
        this.dbDirectory = dbDir;
    }

    @Override
    public File getDatabasePath(String name) {
        // Runs on every lookup, so the parent directory exists before the first database in it is
        // opened.
        StringUtils.makeDirs(dbDirectory);
        String dbPath = dbDirectory + File.separator + name;
        return new File(dbPath);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(
        String name, int mode,
        SQLiteDatabase.CursorFactory factory,
        DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), factory, errorHandler);
    }
}

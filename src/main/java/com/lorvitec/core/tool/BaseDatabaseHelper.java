/*
 * Keeps one SQLite connection in static fields shared by every subclass instance, opening or
 * creating the file at DB_PATH + DB_NAME on demand. Subclasses supply createTable and
 * isFirstCreate, and getDataBase runs the first whenever the second returns true, on every call.
 * Constructing any subclass closes the current connection and repoints the path, so only the most
 * recently constructed helper's file is open. The query and exec helpers use the shared connection
 * directly and need it opened first.
 */
package com.lorvitec.core.tool;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvitec.core.Helper;

import java.io.File;

/**
 * Database操作相關的基礎模組
 */
public abstract class BaseDatabaseHelper {

    public static String DB_PATH;
    public static String DB_NAME;
    public static SQLiteDatabase database = null;

    /**
     * Closing before reassigning the path keeps the old file's connection from staying open once
     * the static name changes.
     */
    public BaseDatabaseHelper(String db_path, String db_name) {
        if (database != null) {
            database.close();
            database = null;
        }

        DB_PATH = db_path;
        DB_NAME = db_name;

        getDataBase();
    }

    public SQLiteDatabase getDataBase() {
        SQLiteDatabase result = null;
        try {
            if (database == null) {
                Helper.logD("OPENING DB AT " + (DB_PATH + DB_NAME));
                database = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);
                Helper.logD("OPEN OR CREATE NEW .DB FILE!");
            }

            if (isFirstCreate()) {
                createTable();
            }
            result = database;
        } catch (Exception exception) {
            Helper.logE("GET DATABASE EXCEPTION!", exception);
        }
        return result;
    }

    /**
     * Nulling the connection in finally means the next getDataBase reopens and, through
     * openOrCreateDatabase, recreates the file even if close or delete threw.
     */
    public void dropDatabase() {
        try {
            if (database != null) {
                database.close();
            }

            File db = new File(DB_PATH + DB_NAME);
            db.delete();

        } catch (Exception e) {
            Helper.logE("DELETE DATABASE EXCEPTION: " + e.toString());
        } finally {
            database = null;
        }
    }

    /**
     * The sql must contain exactly one ? placeholder; the int is bound as its decimal string, e.g.
     * 42 as "42".
     */
    public Cursor sendQuery(String sql, int ID) {
        return database.rawQuery(sql, new String[]{String.valueOf(ID)});
    }

    public Cursor sendQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /**
     * 建構新的database時，用此method執行建表的指令
     */
    public abstract void createTable();

    /**
     * @return 是否為第一次進入此database
     */
    public abstract boolean isFirstCreate();

    public void sendExecSQL(String sql,Object[] objects) {
        database.execSQL(sql,objects);
    }
}

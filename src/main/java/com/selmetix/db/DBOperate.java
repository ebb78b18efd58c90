/*
 * Wraps one writable SQLite database behind insert, delete, query and update helpers that return
 * plain results instead of throwing. Callers must call open() first, which builds a DatabaseHelper
 * and keeps its writable database in SLDB; every other method works on SLDB. Each operation
 * catches any exception, prints the stack trace and returns -1, false or null, so a call made
 * before open(), while SLDB is still null, ends in that result rather than a crash. Where clauses
 * take no bound arguments, so values must already be written into the clause text.
 */
package com.selmetix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * DBOperate 操作数据库表的类，该类为增删改查操作提供基础
 *
 */
public class DBOperate implements Serializable,DBSources {

    private static final long serialVersionUID = -7060210544600464481L;

    private Context context = null;
    private DatabaseHelper db = null;
    private SQLiteDatabase SLDB = null;

    public DBOperate(Context context) {
        this.context = context;
    }

    /**
     * open(打开可写数据库)
     *
     * @return 当前对象
     */
    public DBOperate open() {
        db = new DatabaseHelper(context);
        // getWritableDatabase may create the database or run the helper's upgrade on first access,
        // so open() can be slow, and an exception from it is not caught here.
        SLDB = db.getWritableDatabase();
        return this;
    }

    /**
     * close(关闭数据库操作)
     */
    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * insert(向某张表中插入一条数据)
     *
     * @param table
     * @param values
     * @return long 返回该条数据的id
     */
    public long insert(String table, ContentValues values) {
        try {
            // SQLiteDatabase.insert itself returns -1 on failure, so -1 means failure on both
            // paths; any other value is the new row id.
            return SLDB.insert(table, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * delete(从某表中删除指定的数据项)
     *
     * @param table
     * @param whereClause
     * @return boolean true表示删除该项，否则false
     */
    public boolean delete(String table, String whereClause) {
        try {
            // With no selection arguments the clause must hold its literal values; a null clause
            // deletes every row.
            int i = SLDB.delete(table, whereClause, null);
            return i > 0 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * find(在某表中查找某数据)
     *
     * @param table
     * @param columns
     * @param selection
     * @return Cursor 返回查询结果
     */
    public Cursor find(String table, String[] columns, String selection, String orderBy) {
        try {
            return SLDB.query(table, columns, selection, null, null, null,
                    orderBy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the same query as find(); a non-null Cursor belongs to the caller, who must close it.
     */
    public Cursor findTime(String table, String[] columns, String selection, String orderBy) {
        try {
            return SLDB.query(table, columns, selection, null, null, null,
                    orderBy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * update(更新数据库中的数据)
     *
     * @param table
     * @param values
     * @param whereClause
     * @return boolean true表示有数据被更新，否则false
     */
    public boolean update(String table, ContentValues values, String whereClause) {
        try {
            int i = SLDB.update(table, values, whereClause, null);
            return i > 0 ? true : false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

}

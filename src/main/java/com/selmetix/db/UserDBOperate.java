/*
 * Maps LocalUserInfo objects to and from rows of the UserInfo table through the shared DBOperate
 * held by DataApplication, which must already be open. Lookups, deletes and password updates
 * select rows by USERNAME, building the where clause as text with single quotes doubled by
 * escape(). Each query closes its Cursor before returning, and failures come back as -1, false,
 * null or an empty list rather than exceptions.
 */
package com.selmetix.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmetix.data.DataApplication;
import com.selmetix.vo.LocalUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * UserDBOperate 操作用户信息表的类，定义相关的增删改查操作
 *
 */
public class UserDBOperate implements DBSources {

    /**
     * insertInfo(向用户信息表中插入一条信息)
     *
     * @param info
     * @return 新插入数据的id，失败返回-1
     */
    public static long insertInfo(LocalUserInfo info) {

        long rowId = 0;
        DataApplication data = DataApplication.getInstance();

        ContentValues values = new ContentValues();
        values.put(USERNAME, info.userName);
        values.put(PASSWORD, info.userPassword);
        values.put(TYPE, info.type);
        // Gives the new row id, or -1 when the insert fails.
        rowId = data.dbOperate.insert(USERINFO_TABLE, values);

        return rowId;

    }

    public static List<LocalUserInfo> findUserList() {
        List<LocalUserInfo> infolist = new ArrayList();
        DataApplication data = DataApplication.getInstance();
        Cursor c;
        String selection="";
        // An empty selection and order add no WHERE or ORDER BY clause, so every row is read,
        // unsorted.
        c= data.dbOperate.find(USERINFO_TABLE, userCondition, selection, "");

        if (c == null) {
            return infolist;
        }

        if (c.getCount() == 0) {
            c.close();
            return infolist;
        }
        //游标移动到第一条记录的位置
        c.moveToFirst();
        // Iterates getCount() times from the first row; the id column is fetched but not copied,
        // and TYPE, an integer column, is read through getString, so 1 arrives as "1".
        for (int i = 0; i < c.getCount(); i++) {
            LocalUserInfo localUserInfo = new LocalUserInfo();
            localUserInfo.userName = c.getString(c.getColumnIndex(USERNAME));
            localUserInfo.userPassword = c.getString(c.getColumnIndex(PASSWORD));
            localUserInfo.type = c.getString(c.getColumnIndex(TYPE));
            infolist.add(localUserInfo);
            c.moveToNext();

        }
        // 释放资源
        c.close();
        return infolist;
    }

    /**
     * 根据用户名查找用户信息
     *
     * @param phone 用户名
     * @return 找不到时返回null
     */
    public static LocalUserInfo findInfo(String phone) {

        DataApplication data = DataApplication.getInstance();
        Cursor c;
        String selection="USERNAME = '" + escape(phone) + "'";
        // If several rows share the name, only the first returned row is used.
        c= data.dbOperate.find(USERINFO_TABLE, userCondition, selection, "");

        if (c == null) {
            return null;
        }

        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        //游标移动到第一条记录的位置
        c.moveToFirst();
        LocalUserInfo localUserInfo = new LocalUserInfo();
        localUserInfo.userName = c.getString(c.getColumnIndex(USERNAME));
        localUserInfo.userPassword = c.getString(c.getColumnIndex(PASSWORD));
        localUserInfo.type = c.getString(c.getColumnIndex(TYPE));
        // 释放资源
        c.close();
        return localUserInfo;

    }

    /**
     * 删除指定用户名的用户信息
     *
     * @param info
     * @return true表示删除成功
     */
    public static boolean deleteInfo(LocalUserInfo info) {

        DataApplication data = DataApplication.getInstance();
        // Removes every row with that name and returns true when at least one was removed.
        return data.dbOperate.delete(USERINFO_TABLE,
                "USERNAME = '" + escape(info.userName) + "'");
    }

    /**
     * updateInfo(根据用户名更新密码)
     *
     * @return true表示更新成功
     */
    public static boolean updateInfo(LocalUserInfo info) {

        DataApplication data = DataApplication.getInstance();

        ContentValues values = new ContentValues();
        values.put(PASSWORD, info.userPassword);
        // Only PASSWORD is written; the name just selects the rows.
        return data.dbOperate.update(USERINFO_TABLE, values,
                "USERNAME = '" + escape(info.userName) + "'");
    }

    // 转义单引号，防止拼接到SQL语句中的值破坏语句
    private static String escape(String value) {
        // Doubles each single quote, so O'Neil becomes O''Neil and stays inside the quoted
        // literal; String.valueOf turns null into the text "null".
        return String.valueOf(value).replace("'", "''");
    }
}

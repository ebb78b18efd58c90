/*
 * Holds the database name and version plus the UserInfo table's column names, its create statement
 * and a projection of all four columns.
 */
package com.selmetix.db;

/**
 *
 * DBSources 常量含义对照
 *
 */
public interface DBSources {

    /**************** user table **********************/
    String DATABASE_NAME = "WIND_NBHA_USER.db";
    int DATABASE_VERSION = 7;
    String USERINFO_TABLE = "UserInfo";
    String USER_ID = "id";
    String USERNAME  = "USERNAME";
    String PASSWORD  = "PASSWORD";
    String TYPE  = "TYPE";

    /**
     * TYPE is declared integer, while USERNAME and PASSWORD are varchar(30).
     */
    String CREATE_USER_TABLE = "create table " + USERINFO_TABLE + "(" + USER_ID
            + " integer primary key autoincrement," +
            USERNAME + "" +
            "  varchar(30), " + PASSWORD +
            "  varchar(30), " + TYPE +
            "  integer)";


    String[] userCondition = new String[] { USER_ID ,
            USERNAME , PASSWORD , TYPE };
}

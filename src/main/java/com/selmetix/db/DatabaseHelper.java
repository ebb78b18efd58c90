package com.selmetix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the user database DBSources.DATABASE_NAME at DBSources.DATABASE_VERSION.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, DBSources.DATABASE_NAME, null, DBSources.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is new; existing installs see schema changes only
        // through a DATABASE_VERSION bump.
        db.execSQL(DBSources.CREATE_USER_TABLE);
    }

    /**
     * The table holds only saved logins, so an older one is dropped and made again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not looked at; every bump clears the saved logins.
        db.execSQL("DROP TABLE IF EXISTS " + DBSources.USERINFO_TABLE);
        onCreate(db);
    }
}

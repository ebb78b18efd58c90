package com.selmetix.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmetix.data.DataApplication;

/**
 * Key-value settings of the app, all in one preferences file (the one BleConnectActivity also
 * writes). The default's type decides which getter is used.
 */
public class SharedPrefsUtil {

    /**
     * Renaming it leaves every saved setting, the login token included, behind in the old file.
     */
    private static final String FILE_NAME = "Oddloops_data";

    private static SharedPreferences prefs(Context context) {
        // The top activity may be gone (it is held weakly); the application then serves.
        Context c = context != null ? context : DataApplication.getContext();
        return c.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getValue(Context context, String key, String defValue) {
        // A key stored with another type makes these getters throw ClassCastException.
        return prefs(context).getString(key, defValue);
    }

    public static boolean getValue(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static int getValue(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putValue(Context context, String key, String value) {
        // apply changes memory at once, so a following get sees the value; the file is written in
        // the background.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putValue(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putValue(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}

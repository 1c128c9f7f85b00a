/*
 * Reads and writes app settings by key in one private SharedPreferences file, and every helper
 * reopens that file from the given context, so the file is the only state callers share. Writes
 * use apply(), which updates the in-memory copy at once and saves to disk in the background. Reads
 * return the given default when the key is absent.
 */
package com.velrirel.drip.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one private SharedPreferences file.
 */
public class PreferenceConnector {

    /**
     * Renaming this makes every install start from an empty file, losing stored values such as
     * user_id.
     */
    public static final String PREF_NAME = "velrirel_drip";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void writeString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String readString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void writeInteger(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int readInteger(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void writeBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean readBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }
}

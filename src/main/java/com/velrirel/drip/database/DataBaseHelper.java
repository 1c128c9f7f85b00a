package com.velrirel.drip.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrirel.drip.model.Country;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The local database, which keeps what the server sent so the screens work offline. Its tables
 * are created from the schema in assets/drip.sql, which also holds the country list.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "velrirel_drip.db";
    private static final int DATABASE_VERSION = 1;
    private static final String SCHEMA = "drip.sql";

    private static DataBaseHelper sInstance;
    private static File sDatabasePath;

    private final Context mContext;

    public DataBaseHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context.getApplicationContext();
        sDatabasePath = mContext.getDatabasePath(DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(SCHEMA), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0 && !line.startsWith("--")) {
                    db.execSQL(line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SCHEMA, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Creates the database with its tables, if it does not exist yet. */
    public void createDataBase() throws IOException {
        getWritableDatabase();
    }

    /** Closes and deletes the database file; the next use creates it again. */
    public static synchronized void deleteDatabase() throws IOException {
        if (sInstance != null) {
            sInstance.close();
            sInstance = null;
        }
        if (sDatabasePath != null && sDatabasePath.exists() && !SQLiteDatabase.deleteDatabase(sDatabasePath)) {
            throw new IOException("Cannot delete " + sDatabasePath);
        }
    }

    private static synchronized SQLiteDatabase getDatabase(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new DataBaseHelper(context);
        }
        return sInstance.getWritableDatabase();
    }

    public static ArrayList<Country> getCountrys(Context context) {
        ArrayList<Country> countries = new ArrayList<Country>();
        countries.add(new Country("Select Country", ""));
        Cursor cursor = getDatabase(context).rawQuery("SELECT country_name, country_code FROM COUNTRY ORDER BY country_name", null);
        while (cursor.moveToNext()) {
            countries.add(new Country(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return countries;
    }

    public static boolean isGroupIdAvailable(Context context, String userId, String table, int groupId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT 1 FROM " + table + " WHERE user_id = ? AND group_id = ?",
                new String[]{userId, String.valueOf(groupId)});
        boolean available = cursor.moveToFirst();
        cursor.close();
        return available;
    }

    public static void addGroup(Context context, String userId, int groupId, String groupName) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("group_id", groupId);
        values.put("group_name", groupName);
        getDatabase(context).insert("GROUPS", null, values);
    }

    public static void updateGroup(Context context, String userId, int groupId, String groupName) {
        ContentValues values = new ContentValues();
        values.put("group_name", groupName);
        getDatabase(context).update("GROUPS", values, "user_id = ? AND group_id = ?", new String[]{userId, String.valueOf(groupId)});
    }

    public static void deleteGroup(Context context, String userId, int groupId) {
        getDatabase(context).delete("GROUPS", "user_id = ? AND group_id = ?", new String[]{userId, String.valueOf(groupId)});
    }

    /** The user's groups as maps with the keys "groupId" and "groupName". */
    public static ArrayList<HashMap<String, String>> getGroupValues(Context context, String userId) {
        ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
        Cursor cursor = getDatabase(context).rawQuery("SELECT group_id, group_name FROM GROUPS WHERE user_id = ? ORDER BY group_id",
                new String[]{userId});
        while (cursor.moveToNext()) {
            HashMap<String, String> group = new HashMap<String, String>();
            group.put("groupId", cursor.getString(0));
            group.put("groupName", cursor.getString(1));
            groups.add(group);
        }
        cursor.close();
        return groups;
    }

    // notification subscriptions, controller SMS and faults

    /**
     * The stored message codes of a controller in the server's reply form:
     * {code, message, data:[{msgId, msgCode, msgDesc, checkFlag}]}.
     */
    public static String getNotification(Context context, String userId, String controllerId) {
        org.json.JSONArray data = new org.json.JSONArray();
        Cursor cursor = getDatabase(context).rawQuery("SELECT msg_id, msg_code, msg_desc, check_flag FROM NOTIFICATION"
                + " WHERE user_id = ? AND controller_id = ? ORDER BY id", new String[]{userId, controllerId});
        try {
            while (cursor.moveToNext()) {
                data.put(new org.json.JSONObject().put("msgId", cursor.getString(0)).put("msgCode", cursor.getString(1))
                        .put("msgDesc", cursor.getString(2)).put("checkFlag", cursor.getString(3)));
            }
            return new org.json.JSONObject().put("code", 200).put("message", "Notification settings").put("data", data).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
    }

    public static void deleteNotification(Context context, String userId, String controllerId) {
        getDatabase(context).delete("NOTIFICATION", "user_id = ? AND controller_id = ?", new String[]{userId, controllerId});
    }

    /** Stores one message code of a controller; syncFlag 0 = as the server has it, 1 = changed offline. */
    public static void updateNotification(Context context, String userId, String controllerId, String msgId, String msgCode,
                                          String msgDesc, String checkFlag, int syncFlag) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("controller_id", controllerId);
        values.put("msg_id", msgId);
        values.put("msg_code", msgCode);
        values.put("msg_desc", msgDesc);
        values.put("check_flag", checkFlag);
        values.put("sync_flag", syncFlag);
        getDatabase(context).insert("NOTIFICATION", null, values);
    }

    /** Stores an SMS a controller sent, with the fault text of its code (SmsReceiver). */
    public static void addFaultSMS(Context context, String controllerId, String userId, String code, String faultText,
                                   String isStatus, int syncFlag, String date, String time, String smsBody) {
        ContentValues values = new ContentValues();
        values.put("controller_id", controllerId);
        values.put("user_id", userId);
        values.put("code", code);
        values.put("fault_text", faultText);
        values.put("is_status", isStatus);
        values.put("sync_flag", syncFlag);
        values.put("sms_date", date);
        values.put("sms_time", time);
        values.put("sms_body", smsBody);
        getDatabase(context).insert("FAULT_SMS", null, values);
    }

    /** A controller's stored SMS, newest first, as maps with the keys "faultText", "date", "time" and "smsBody". */
    public static ArrayList<HashMap<String, String>> getFaultSMS(Context context, String controllerId) {
        return getSms(context, " WHERE controller_id = ?", new String[]{controllerId});
    }

    /** Every stored controller SMS, by controller and newest first: the keys of getFaultSMS and "controllerId". */
    public static ArrayList<HashMap<String, String>> getAllSms(Context context) {
        return getSms(context, "", null);
    }

    private static ArrayList<HashMap<String, String>> getSms(Context context, String where, String[] args) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        Cursor cursor = getDatabase(context).rawQuery("SELECT controller_id, fault_text, sms_date, sms_time, sms_body FROM FAULT_SMS"
                + where + " ORDER BY controller_id, id DESC", args);
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("controllerId", cursor.getString(0));
            row.put("faultText", cursor.getString(1));
            row.put("date", cursor.getString(2));
            row.put("time", cursor.getString(3));
            row.put("smsBody", cursor.getString(4));
            rows.add(row);
        }
        cursor.close();
        return rows;
    }
}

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

    public static boolean CheckUserId(Context context, String userId, String table) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT 1 FROM " + table + " WHERE user_id = ?", new String[]{userId});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    private static ContentValues registration(String userName, String countryCode, String mobileNumber, String language,
                                              String password, String userType, String address1, String address2, String village,
                                              String town, String city, String state, String country, String pinCode, String email,
                                              String macAddress, String deviceToken) {
        ContentValues values = new ContentValues();
        values.put("user_name", userName);
        values.put("country_code", countryCode);
        values.put("mobile_number", mobileNumber);
        values.put("language", language);
        values.put("password", password);
        values.put("user_type", userType);
        values.put("address1", address1);
        values.put("address2", address2);
        values.put("village", village);
        values.put("town", town);
        values.put("city", city);
        values.put("state", state);
        values.put("country", country);
        values.put("pin_code", pinCode);
        values.put("email", email);
        values.put("mac_address", macAddress);
        values.put("device_token", deviceToken);
        return values;
    }

    public static void addRegister(Context context, String userId, String userName, String countryCode, String mobileNumber,
                                   String language, String password, String userType, String address1, String address2,
                                   String village, String town, String city, String state, String country, String pinCode,
                                   String email, String macAddress, String deviceToken) {
        ContentValues values = registration(userName, countryCode, mobileNumber, language, password, userType, address1,
                address2, village, town, city, state, country, pinCode, email, macAddress, deviceToken);
        values.put("user_id", userId);
        getDatabase(context).insert("USER_REGISTRATION", null, values);
    }

    public static void updateRegister(Context context, String userId, String userName, String countryCode, String mobileNumber,
                                      String language, String password, String userType, String address1, String address2,
                                      String village, String town, String city, String state, String country, String pinCode,
                                      String email, String macAddress, String deviceToken) {
        getDatabase(context).update("USER_REGISTRATION", registration(userName, countryCode, mobileNumber, language, password,
                userType, address1, address2, village, town, city, state, country, pinCode, email, macAddress, deviceToken),
                "user_id = ?", new String[]{userId});
    }

    public static ArrayList<String> getPhoneNumberId(Context context, String userId, String table) {
        ArrayList<String> ids = new ArrayList<String>();
        Cursor cursor = getDatabase(context).rawQuery("SELECT phone_id FROM " + table + " WHERE user_id = ? ORDER BY phone_id",
                new String[]{userId});
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    public static void addAlternatePhoneNumber(Context context, String userId, String userName, String phoneNumber) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("user_name", userName);
        values.put("phone_number", phoneNumber);
        getDatabase(context).insert("USER_PHONENUMBER", null, values);
    }

    public static void updateAlternatePhoneNumber(Context context, String userId, String userName, String phoneNumber, String phoneId) {
        ContentValues values = new ContentValues();
        values.put("user_name", userName);
        values.put("phone_number", phoneNumber);
        getDatabase(context).update("USER_PHONENUMBER", values, "user_id = ? AND phone_id = ?", new String[]{userId, phoneId});
    }
}

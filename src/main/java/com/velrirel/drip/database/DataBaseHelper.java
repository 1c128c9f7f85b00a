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

    // ---- accounts and profile: country and state pickers, the stored registration ----

    /** The countries as maps with the keys "CountryId", "CountryName", "CountryShortName", "CountryIsoCode", "CountryCode". */
    public static ArrayList<HashMap<String, String>> getCountryList(Context context) {
        ArrayList<HashMap<String, String>> countries = new ArrayList<HashMap<String, String>>();
        Cursor cursor = getDatabase(context).rawQuery("SELECT country_id, country_name, country_short_name, country_iso_code, country_code FROM COUNTRY ORDER BY country_name", null);
        while (cursor.moveToNext()) {
            HashMap<String, String> country = new HashMap<String, String>();
            country.put("CountryId", cursor.getString(0));
            country.put("CountryName", cursor.getString(1));
            country.put("CountryShortName", cursor.getString(2));
            country.put("CountryIsoCode", cursor.getString(3));
            country.put("CountryCode", cursor.getString(4));
            countries.add(country);
        }
        cursor.close();
        return countries;
    }

    /** A country's states as maps with the keys "StateId", "StateName", "StateCode". */
    public static ArrayList<HashMap<String, String>> getStates(Context context, String countryId) {
        ArrayList<HashMap<String, String>> states = new ArrayList<HashMap<String, String>>();
        Cursor cursor = getDatabase(context).rawQuery("SELECT state_id, state_name, state_code FROM STATE WHERE country_id = ? ORDER BY state_name",
                new String[]{countryId});
        while (cursor.moveToNext()) {
            HashMap<String, String> state = new HashMap<String, String>();
            state.put("StateId", cursor.getString(0));
            state.put("StateName", cursor.getString(1));
            state.put("StateCode", cursor.getString(2));
            states.add(state);
        }
        cursor.close();
        return states;
    }

    private static final String[] REGISTER_COLUMNS = {"user_name", "country_code", "mobile_number", "language", "password", "user_type",
            "address_one", "address_two", "village", "town", "city", "state", "country", "postal_code", "email", "mac_address", "device_token"};

    private static final String[] REGISTER_KEYS = {"userName", "mobileCountryCode", "mobileNumber", "language", "password", "userType",
            "addressOne", "addressTwo", "village", "town", "city", "state", "country", "postalCode", "email", "macAddress", "deviceToken"};

    public static boolean CheckUserId(Context context, String userId, String table) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT 1 FROM " + table + " WHERE user_id = ?", new String[]{userId});
        boolean available = cursor.moveToFirst();
        cursor.close();
        return available;
    }

    public static void addRegister(Context context, String userId, String userName, String countryCode, String mobileNumber, String language,
                                   String password, String userType, String addressOne, String addressTwo, String village, String town,
                                   String city, String state, String country, String postalCode, String email, String macAddress,
                                   String deviceToken) {
        ContentValues values = registerValues(userName, countryCode, mobileNumber, language, password, userType, addressOne, addressTwo,
                village, town, city, state, country, postalCode, email, macAddress, deviceToken);
        values.put("user_id", userId);
        getDatabase(context).insert("USER_REGISTRATION", null, values);
    }

    public static void updateRegister(Context context, String userId, String userName, String countryCode, String mobileNumber, String language,
                                      String password, String userType, String addressOne, String addressTwo, String village, String town,
                                      String city, String state, String country, String postalCode, String email, String macAddress,
                                      String deviceToken) {
        ContentValues values = registerValues(userName, countryCode, mobileNumber, language, password, userType, addressOne, addressTwo,
                village, town, city, state, country, postalCode, email, macAddress, deviceToken);
        getDatabase(context).update("USER_REGISTRATION", values, "user_id = ?", new String[]{userId});
    }

    /** The user's stored registration keyed by the server's names (userName, mobileNumber, city, ...); empty when none is stored. */
    public static HashMap<String, String> getRegister(Context context, String userId) {
        HashMap<String, String> register = new HashMap<String, String>();
        Cursor cursor = getDatabase(context).query("USER_REGISTRATION", REGISTER_COLUMNS, "user_id = ?", new String[]{userId}, null, null, null);
        if (cursor.moveToFirst()) {
            for (int i = 0; i < REGISTER_KEYS.length; i++) {
                register.put(REGISTER_KEYS[i], cursor.getString(i));
            }
        }
        cursor.close();
        return register;
    }

    private static ContentValues registerValues(String... values) {
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < REGISTER_COLUMNS.length; i++) {
            contentValues.put(REGISTER_COLUMNS[i], values[i]);
        }
        return contentValues;
    }
}

/*
 * Holds the app's offline copy of server data in one SQLite file and returns many lookups as the
 * server's JSON envelope {code, message, data}, so screens parse local and remote replies alike.
 * The queries reach the file through getDatabase, which lazily builds one shared helper and uses
 * its writable connection; deleteDatabase drops that helper and the file, so the next query reruns
 * onCreate from the schema asset. Rows changed offline carry a flag column set to 1 (sync,
 * sync_flag or sync_status); getUnsynced lists them for sending and setSynced resets them once the
 * server has the change.
 */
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

    /**
     * The file name inside the app's database directory; the constructor resolves it into
     * sDatabasePath, which deleteDatabase uses.
     */
    public static final String DATABASE_NAME = "velrirel_drip.db";
    /**
     * Passed to SQLiteOpenHelper, which compares it with the version stored in the file to decide
     * between onCreate and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Asset read by onCreate, treated as one SQL statement per line with lines starting "--"
     * skipped.
     */
    private static final String SCHEMA = "drip.sql";

    /**
     * The helper shared by the static queries; built or replaced in getDatabase and cleared by
     * deleteDatabase, both synchronized on the class so they cannot interleave.
     */
    private static DataBaseHelper sInstance;
    /**
     * Static because deleteDatabase is static; it is set by whichever helper was constructed last
     * and stays null until one is built in this process, in which case deleteDatabase removes no
     * file.
     */
    private static File sDatabasePath;

    /**
     * The application context, kept so onCreate can open the asset and getDatabase can tell by
     * identity whether the shared helper was built for the same application.
     */
    private final Context mContext;

    public DataBaseHelper(Context context) {
        // The application context is passed on instead of the caller's, so the helper held in the
        // static sInstance does not keep an Activity alive.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context.getApplicationContext();
        sDatabasePath = mContext.getDatabasePath(DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when SQLiteOpenHelper opens a file that has no tables yet; the asset is read
        // as UTF-8 and the reader is closed by try-with-resources even when a statement fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(SCHEMA), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each remaining line is executed as one complete statement, so a statement spread
                // over several lines fails to run. The "--" check is made on the untrimmed line,
                // so only a comment starting in the first column is skipped; an indented one
                // reaches execSQL.
                if (line.trim().length() > 0 && !line.startsWith("--")) {
                    db.execSQL(line);
                }
            }
        } catch (IOException e) {
            // The unchecked exception leaves onCreate and the getWritableDatabase call that
            // triggered it; SQLiteOpenHelper does not record the new version then, so the next
            // open tries onCreate again.
            throw new IllegalStateException("Cannot read " + SCHEMA, e);
        }
    }

    /**
     * Nothing happens here: with DATABASE_VERSION at 1 this is not reached for files this helper
     * created, and a later version number would leave existing tables exactly as they were.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Creates the database with its tables, if it does not exist yet. */
    public void createDataBase() throws IOException {
        // Opening a writable connection is what makes SQLiteOpenHelper create the file and run
        // onCreate when it is missing. This instance is separate from the shared sInstance, and
        // the connection it opens is left open.
        getWritableDatabase();
    }

    /** Closes and deletes the database file; the next use creates it again. */
    public static synchronized void deleteDatabase() throws IOException {
        // The shared connection is closed before its file is removed, and nulling the field makes
        // the next getDatabase build a fresh helper, which then recreates the tables through
        // onCreate.
        if (sInstance != null) {
            sInstance.close();
            sInstance = null;
        }
        // SQLiteDatabase.deleteDatabase also removes the journal and WAL side files. A file that
        // does not exist is not an error; one that exists but cannot be removed throws
        // IOException.
        if (sDatabasePath != null && sDatabasePath.exists() && !SQLiteDatabase.deleteDatabase(sDatabasePath)) {
            throw new IOException("Cannot delete " + sDatabasePath);
        }
    }

    private static synchronized SQLiteDatabase getDatabase(Context context) {
        // Builds the shared helper the first time, and again whenever the caller's application
        // context is a different object from the one the helper holds. Otherwise the same helper,
        // and so the same open connection, serves every call.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new DataBaseHelper(context);
        }
        // SQLiteOpenHelper caches the connection it opened, so calling this for each query does
        // not reopen the file; the first call on a new file runs onCreate.
        return sInstance.getWritableDatabase();
    }

    public static ArrayList<Country> getCountrys(Context context) {
        ArrayList<Country> countries = new ArrayList<Country>();
        // A prompt entry with an empty code comes first, so real countries start at index 1 of the
        // returned list, sorted by name.
        countries.add(new Country("Select Country", ""));
        Cursor cursor = getDatabase(context).rawQuery("SELECT country_name, country_code FROM COUNTRY ORDER BY country_name", null);
        while (cursor.moveToNext()) {
            countries.add(new Country(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return countries;
    }

    public static boolean isGroupIdAvailable(Context context, String userId, String table, int groupId) {
        // The table name is spliced into the SQL text, so it must name a table with user_id and
        // group_id columns; only the ids are bound. The result tells whether at least one row
        // exists.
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
        // Inserts without looking for an existing row; isGroupIdAvailable is the check that tells
        // whether updateGroup applies instead.
        getDatabase(context).insert("GROUPS", null, values);
    }

    public static void updateGroup(Context context, String userId, int groupId, String groupName) {
        ContentValues values = new ContentValues();
        values.put("group_name", groupName);
        // Only the name changes; the user and group id pair selects the row, and when nothing
        // matches no row is written.
        getDatabase(context).update("GROUPS", values, "user_id = ? AND group_id = ?", new String[]{userId, String.valueOf(groupId)});
    }

    public static void deleteGroup(Context context, String userId, int groupId) {
        getDatabase(context).delete("GROUPS", "user_id = ? AND group_id = ?", new String[]{userId, String.valueOf(groupId)});
    }

    /** The user's groups as maps with the keys "groupId" and "groupName". */
    public static ArrayList<HashMap<String, String>> getGroupValues(Context context, String userId) {
        // rows maps the two selected columns to "groupId" and "groupName" in that order and closes
        // the cursor.
        return rows(getDatabase(context).rawQuery("SELECT group_id, group_name FROM GROUPS WHERE user_id = ? ORDER BY group_id",
                new String[]{userId}),
                "groupId", "groupName");
    }

    public static ArrayList<String> getPhoneNumberId(Context context, String userId, String table) {
        ArrayList<String> ids = new ArrayList<String>();
        // As in isGroupIdAvailable the table name goes into the SQL text; the ids come back as
        // strings in ascending phone_id order.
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
        // No phone_id is written here; updateAlternatePhoneNumber addresses rows by the phone_id
        // that getPhoneNumberId lists.
        getDatabase(context).insert("USER_PHONENUMBER", null, values);
    }

    public static void updateAlternatePhoneNumber(Context context, String userId, String userName, String phoneNumber, String phoneId) {
        ContentValues values = new ContentValues();
        values.put("user_name", userName);
        values.put("phone_number", phoneNumber);
        getDatabase(context).update("USER_PHONENUMBER", values, "user_id = ? AND phone_id = ?", new String[]{userId, phoneId});
    }

    // ---- sub-users: the slots of the sub-user list and the controllers shared with each ----

    public static boolean checkSubUser(Context context, String userId, String subUserCode) {
        // True when the user already has a slot with this sub-user code, the same pair of keys
        // updateSubuser uses to find the slot.
        Cursor cursor = getDatabase(context).rawQuery("SELECT 1 FROM SUB_USER WHERE user_id = ? AND sub_user_code = ?",
                new String[]{userId, subUserCode});
        boolean available = cursor.moveToFirst();
        cursor.close();
        return available;
    }

    public static void addSubuser(Context context, String userId, String sharedUserId, String subUserCode,
                                  String userName, String mobileNumber) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("shared_user_id", sharedUserId);
        values.put("sub_user_code", subUserCode);
        values.put("user_name", userName);
        values.put("mobile_number", mobileNumber);
        // Inserts a new slot without a duplicate check; getSubUserList reports slots in the order
        // of the table's id column.
        getDatabase(context).insert("SUB_USER", null, values);
    }

    public static void updateSubuser(Context context, String userId, String sharedUserId, String subUserCode,
                                     String userName, String mobileNumber) {
        ContentValues values = new ContentValues();
        values.put("shared_user_id", sharedUserId);
        values.put("user_name", userName);
        values.put("mobile_number", mobileNumber);
        // The user id and sub-user code identify the slot; the shared user id, name and number are
        // all replaced.
        getDatabase(context).update("SUB_USER", values, "user_id = ? AND sub_user_code = ?",
                new String[]{userId, subUserCode});
    }

    /**
     * The stored slots in the server's reply form: {code: 200, message, data: {subUserList: [{userName,
     * mobileNumber, subUserCode, sharedUserId}]}}, or code 404 with a message when none are stored.
     */
    public static String getSubUserList(Context context, String userId) {
        // Its fields supply the JSON key names used below, so the keys of this reply follow that
        // class.
        com.velrirel.drip.webservice.StartApplication keys = new com.velrirel.drip.webservice.StartApplication();
        Cursor cursor = getDatabase(context).rawQuery("SELECT user_name, mobile_number, sub_user_code, shared_user_id FROM SUB_USER"
                + " WHERE user_id = ? ORDER BY id", new String[]{userId});
        try {
            org.json.JSONArray subUsers = new org.json.JSONArray();
            while (cursor.moveToNext()) {
                // One object per stored slot in id order, holding the four selected columns under
                // their key names.
                subUsers.put(new org.json.JSONObject().put(keys.userName, cursor.getString(0))
                        .put(keys.mobileNumber, cursor.getString(1)).put(keys.subUserCode, cursor.getString(2))
                        .put(keys.sharedUserId, cursor.getString(3)));
            }
            // An empty result is answered with code 404, a localised message and no data key, not
            // with code 200 and an empty list.
            if (subUsers.length() == 0) {
                return subUserReply(404, context.getString(com.velrirel.drip.R.string.no_sub_users), null);
            }
            // On success the array is wrapped in an object under subUserList, whereas
            // getSubUserControllerList puts its array directly under data.
            return subUserReply(200, "", new org.json.JSONObject().put(keys.subUserList, subUsers));
        } catch (org.json.JSONException e) {
            // org.json throws here only for a null key or a non-finite number, so the error is
            // rethrown unchecked; the finally block closes the cursor on every path, including the
            // early 404 return.
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
    }

    public static void addControllerForSubUser(Context context, String shareUserId, String userDeviceId, String deviceName,
                                               String deviceId, String simNumber, String dndStatus) {
        ContentValues values = new ContentValues();
        values.put("share_user_id", shareUserId);
        values.put("user_device_id", userDeviceId);
        values.put("device_name", deviceName);
        values.put("device_id", deviceId);
        values.put("sim_number", simNumber);
        values.put("dnd_status", dndStatus);
        getDatabase(context).insert("SUB_USER_CONTROLLER", null, values);
    }

    public static void removeControllerForSubUsers(Context context, String shareUserId) {
        // Removes every controller stored under this share user id in one call.
        getDatabase(context).delete("SUB_USER_CONTROLLER", "share_user_id = ?", new String[]{shareUserId});
    }

    /**
     * The controllers stored for a sub-user: {code: 200, message, data: [{userDeviceId, deviceName,
     * simNumber, deviceId, dndStatus}]}, or code 404 with a message when none are stored.
     */
    public static String getSubUserControllerList(Context context, String shareUserId) {
        com.velrirel.drip.webservice.StartApplication keys = new com.velrirel.drip.webservice.StartApplication();
        Cursor cursor = getDatabase(context).rawQuery("SELECT user_device_id, device_name, sim_number, device_id, dnd_status"
                + " FROM SUB_USER_CONTROLLER WHERE share_user_id = ? ORDER BY id", new String[]{shareUserId});
        try {
            org.json.JSONArray controllers = new org.json.JSONArray();
            while (cursor.moveToNext()) {
                controllers.put(new org.json.JSONObject().put(keys.userDeviceId, cursor.getString(0))
                        .put(keys.deviceName, cursor.getString(1)).put(keys.simNumber, cursor.getString(2))
                        .put(keys.deviceId, cursor.getString(3)).put(keys.dndStatus, cursor.getString(4)));
            }
            // Same 404 shape as getSubUserList, with its own localised message.
            if (controllers.length() == 0) {
                return subUserReply(404, context.getString(com.velrirel.drip.R.string.no_sub_user_controllers), null);
            }
            // Here the controller array is the data value itself, with no wrapping object.
            return subUserReply(200, "", controllers);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
    }

    /** A reply envelope {code, message, data} as the server sends it. */
    private static String subUserReply(int code, String message, Object data) throws org.json.JSONException {
        com.velrirel.drip.webservice.StartApplication keys = new com.velrirel.drip.webservice.StartApplication();
        // Code and message are always present; data is added only when given, so a 404 reply has
        // no data key at all.
        org.json.JSONObject envelope = new org.json.JSONObject().put(keys.code, code).put(keys.message, message);
        return (data == null ? envelope : envelope.put(keys.data, data)).toString();
    }

    // notification subscriptions, controller SMS and faults

    /**
     * The stored message codes of a controller in the server's reply form:
     * {code, message, data:[{msgId, msgCode, msgDesc, checkFlag}]}.
     */
    public static String getNotification(Context context, String userId, String controllerId) {
        // Always answers code 200, with an empty data array when nothing is stored, unlike the
        // sub-user lists' 404; the keys here are literal strings rather than StartApplication
        // fields.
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
        // Removes a controller's whole set of message codes; since updateNotification only
        // inserts, storing a set again without this call leaves two rows per code.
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
        // Always inserts a new row and never updates one; rows with the same msgId accumulate
        // until deleteNotification runs.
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
        // The date and time are stored exactly as passed in; getSms returns them under "date" and
        // "time".
        getDatabase(context).insert("FAULT_SMS", null, values);
    }

    /** A controller's stored SMS, newest first, as maps with the keys "faultText", "date", "time" and "smsBody". */
    public static ArrayList<HashMap<String, String>> getFaultSMS(Context context, String controllerId) {
        // The fragment starts with a space so that it joins onto the table name inside getSms; the
        // maps also carry "controllerId".
        return getSms(context, " WHERE controller_id = ?", new String[]{controllerId});
    }

    /** Every stored controller SMS, by controller and newest first: the keys of getFaultSMS and "controllerId". */
    public static ArrayList<HashMap<String, String>> getAllSms(Context context) {
        // An empty fragment with null arguments selects every row; null is what rawQuery takes
        // when the SQL has no placeholders.
        return getSms(context, "", null);
    }

    private static ArrayList<HashMap<String, String>> getSms(Context context, String where, String[] args) {
        // Sorting by controller_id groups each controller's messages together, and id DESC puts
        // the highest id of each controller first. All five keys, controllerId included, are
        // present in every map for both callers.
        return rows(getDatabase(context).rawQuery("SELECT controller_id, fault_text, sms_date, sms_time, sms_body FROM FAULT_SMS"
                + where + " ORDER BY controller_id, id DESC", args),
                "controllerId", "faultText", "date", "time", "smsBody");
    }

    // ---- accounts and profile: country and state pickers, the stored registration ----

    /** The countries as maps with the keys "CountryId", "CountryName", "CountryShortName", "CountryIsoCode", "CountryCode". */
    public static ArrayList<HashMap<String, String>> getCountryList(Context context) {
        // The five keys follow the selected columns in order; the list is sorted by country name.
        return rows(getDatabase(context).rawQuery("SELECT country_id, country_name, country_short_name, country_iso_code, country_code FROM COUNTRY ORDER BY country_name", null),
                "CountryId", "CountryName", "CountryShortName", "CountryIsoCode", "CountryCode");
    }

    /** A country's states as maps with the keys "StateId", "StateName", "StateCode". */
    public static ArrayList<HashMap<String, String>> getStates(Context context, String countryId) {
        // The country id is bound as text and the states come back sorted by name.
        return rows(getDatabase(context).rawQuery("SELECT state_id, state_name, state_code FROM STATE WHERE country_id = ? ORDER BY state_name",
                new String[]{countryId}),
                "StateId", "StateName", "StateCode");
    }

    /**
     * Parallel to REGISTER_KEYS: index i of each names the same field, both hold 17 entries, and
     * registerValues takes its arguments in this order.
     */
    private static final String[] REGISTER_COLUMNS = {"user_name", "country_code", "mobile_number", "language", "password", "user_type",
            "address_one", "address_two", "village", "town", "city", "state", "country", "postal_code", "email", "mac_address", "device_token"};

    /**
     * The key for each column at the same index; getRegister depends on the query returning its
     * columns in REGISTER_COLUMNS order.
     */
    private static final String[] REGISTER_KEYS = {"userName", "mobileCountryCode", "mobileNumber", "language", "password", "userType",
            "addressOne", "addressTwo", "village", "town", "city", "state", "country", "postalCode", "email", "macAddress", "deviceToken"};

    public static boolean CheckUserId(Context context, String userId, String table) {
        // As with the other table checks, the table name is spliced into the SQL; true when any
        // row of the user exists.
        Cursor cursor = getDatabase(context).rawQuery("SELECT 1 FROM " + table + " WHERE user_id = ?", new String[]{userId});
        boolean available = cursor.moveToFirst();
        cursor.close();
        return available;
    }

    public static void addRegister(Context context, String userId, String userName, String countryCode, String mobileNumber, String language,
                                   String password, String userType, String addressOne, String addressTwo, String village, String town,
                                   String city, String state, String country, String postalCode, String email, String macAddress,
                                   String deviceToken) {
        // Arguments go in REGISTER_COLUMNS order. user_id is added only here because
        // registerValues covers just the 17 profile columns and updateRegister must not change the
        // key.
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
        // There is no insert fallback: when the user has no stored row nothing changes, and
        // CheckUserId is the check that tells which of the two to call.
        getDatabase(context).update("USER_REGISTRATION", values, "user_id = ?", new String[]{userId});
    }

    /** The user's stored registration keyed by the server's names (userName, mobileNumber, city, ...); empty when none is stored. */
    public static HashMap<String, String> getRegister(Context context, String userId) {
        HashMap<String, String> register = new HashMap<String, String>();
        // Selecting REGISTER_COLUMNS makes cursor column i correspond to REGISTER_KEYS[i]; with
        // several rows for one user only the first is read.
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
            // values is positional: fewer than 17 arguments throw ArrayIndexOutOfBoundsException
            // and extra ones are ignored. Example: values[2] is stored as mobile_number,
            // values[16] as device_token.
            contentValues.put(REGISTER_COLUMNS[i], values[i]);
        }
        return contentValues;
    }

    // ---- nodes: categories, the user's nodes, nodes mapped to a controller, common IDs ----
    // The String methods return the server's envelope {code, message, data} so that the screens
    // parse them like a server reply.

    public static int isCategoryAvailable(Context context, String categoryId) {
        // Returns a count, not a flag: 0 when the category is not stored, and more than 1 when it
        // was added twice.
        return nodeCount(context, "SELECT COUNT(*) FROM NODE_CATEGORY WHERE category_id = ?", categoryId);
    }

    public static void addCategory(Context context, String userId, String categoryId, String categoryName) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("category_id", categoryId);
        values.put("category_name", categoryName);
        // user_id is stored, but updateCategory, getNewNodes and getCategoryList all read
        // categories without filtering by user.
        getDatabase(context).insert("NODE_CATEGORY", null, values);
    }

    public static void updateCategory(Context context, String userId, String categoryId, String categoryName) {
        ContentValues values = new ContentValues();
        values.put("category_name", categoryName);
        // Matches on category_id alone; userId is accepted but not used, so the new name applies
        // to every stored row of that category.
        getDatabase(context).update("NODE_CATEGORY", values, "category_id = ?", new String[]{categoryId});
    }

    /** The local row id of the user's node, 0 when it is not stored. */
    public static int isNodeAvailable(Context context, String userId, String nodeId) {
        // nodeCount returns the first column, here the id, so the result is the node's local row
        // id that addCommonIds and addPrograms store; 0 means the node is not stored.
        return nodeCount(context, "SELECT id FROM NODES WHERE user_id = ? AND node_id = ?", userId, nodeId);
    }

    /** nodeFlag: 0 for a new (unmapped) node, 1 for a node mapped to a controller. */
    public static void addNode(Context context, String userId, String nodeId, String categoryId, String nodeName,
                               String qrCode, String userName, String mobileNumber, String modelName,
                               String dateManufacture, int nodeFlag) {
        // nodeValues supplies the columns shared with updateNewNode; the user and node ids are
        // added only on insert because updates use them to find the row.
        ContentValues values = nodeValues(categoryId, nodeName, qrCode, userName, mobileNumber, modelName,
                dateManufacture, nodeFlag);
        values.put("user_id", userId);
        values.put("node_id", nodeId);
        getDatabase(context).insert("NODES", null, values);
    }

    public static void updateNewNode(Context context, String userId, String nodeId, String categoryId, String nodeName,
                                     String qrCode, String userName, String mobileNumber, String modelName,
                                     String dateManufacture, int nodeFlag) {
        // node_flag is rewritten too, so passing 1 moves a node out of the flag-0 lists of
        // getNewNodes into the flag-1 ones.
        getDatabase(context).update("NODES", nodeValues(categoryId, nodeName, qrCode, userName, mobileNumber,
                modelName, dateManufacture, nodeFlag), "user_id = ? AND node_id = ?", new String[]{userId, nodeId});
    }

    public static void deleteNode(Context context, String userId, String nodeId) {
        getDatabase(context).delete("NODES", "user_id = ? AND node_id = ?", new String[]{userId, nodeId});
    }

    /** The user's nodes with the flag, by category: data [{categoryName, categoryId, nodeList}]. */
    public static String getNewNodes(Context context, String userId, int nodeFlag) {
        org.json.JSONArray categories = new org.json.JSONArray();
        // Categories are grouped by category_id, so one added twice is listed once, placed by its
        // first stored row; the name comes from one of that group's rows.
        Cursor cursor = getDatabase(context).rawQuery(
                "SELECT category_id, category_name FROM NODE_CATEGORY GROUP BY category_id ORDER BY MIN(id)", null);
        while (cursor.moveToNext()) {
            // A second query runs per category while this cursor stays open on the same
            // connection; a category without matching nodes still appears, with an empty nodeList.
            org.json.JSONArray nodes = nodesOfCategory(context, userId, cursor.getString(0), nodeFlag);
            categories.put(nodeJson("categoryName", cursor.getString(1), "categoryId", cursor.getString(0),
                    "nodeList", nodes));
        }
        cursor.close();
        return nodeEnvelope(200, "Nodes found", categories);
    }

    /** data {nodeName, modelName, categoryName, dateManufacture, dealerName, mobileNumber}. */
    public static String getNodeDetails(Context context, String userId, String nodeId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT n.node_name, n.model_name, c.category_name, "
                + "n.date_manufacture, n.user_name, n.mobile_number FROM NODES n LEFT JOIN NODE_CATEGORY c "
                + "ON c.category_id = n.category_id WHERE n.user_id = ? AND n.node_id = ?", new String[]{userId, nodeId});
        // The LEFT JOIN keeps a node whose category is not stored, and nodeJson turns the missing
        // name into "". dealerName is the node's user_name column. No row gives a 404 reply
        // without a data key.
        String reply = cursor.moveToFirst() ? nodeEnvelope(200, "Node found", nodeJson("nodeName", cursor.getString(0),
                "modelName", cursor.getString(1), "categoryName", cursor.getString(2),
                "dateManufacture", cursor.getString(3), "dealerName", cursor.getString(4),
                "mobileNumber", cursor.getString(5))) : nodeEnvelope(404, "Node not found", null);
        cursor.close();
        return reply;
    }

    public static int isMappedNodeAvailable(Context context, String userId, String nodeId, String controllerId) {
        // A count of matching rows; 0 means the node is not mapped on this controller for the
        // user.
        return nodeCount(context, "SELECT COUNT(*) FROM MAPPED_NODES WHERE user_id = ? AND node_id = ? AND controller_id = ?",
                userId, nodeId, controllerId);
    }

    public static void addMappedNode(Context context, int nodeId, int controllerId, String serialNo, String userId,
                                     String categoryName) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        // Both int ids are written as decimal text, the form that the string-bound lookups such as
        // isMappedNodeAvailable pass in.
        values.put("node_id", String.valueOf(nodeId));
        values.put("controller_id", String.valueOf(controllerId));
        values.put("serial_no", serialNo);
        values.put("category_name", categoryName);
        getDatabase(context).insert("MAPPED_NODES", null, values);
    }

    public static void updateMappedNode(Context context, int nodeId, int controllerId, String serialNo, String userId,
                                        String categoryName) {
        ContentValues values = new ContentValues();
        values.put("serial_no", serialNo);
        values.put("category_name", categoryName);
        // Converted to text the same way as on insert so the same row is matched; only the serial
        // number and category name change.
        getDatabase(context).update("MAPPED_NODES", values, "user_id = ? AND node_id = ? AND controller_id = ?",
                new String[]{userId, String.valueOf(nodeId), String.valueOf(controllerId)});
    }

    public static void deleteMappedNode(Context context, String userId, String controllerId, String nodeId) {
        // The arguments are bound in the order user, controller, node, matching the order of the
        // where clause, which differs from the parameter order of addMappedNode.
        getDatabase(context).delete("MAPPED_NODES", "user_id = ? AND controller_id = ? AND node_id = ?",
                new String[]{userId, controllerId, nodeId});
    }

    /** data [{QRCode, modelName, dateManufacture, userName, mobileNumber, categoryName, nodeName, serialNo}]. */
    public static String getMappedNodeDetails(Context context, String userId, String controllerId, String nodeId) {
        // Always answers code 200, with an empty array when no mapping of that user, controller
        // and node is stored.
        org.json.JSONArray nodes = mappedNodes(context, "m.user_id = ? AND m.controller_id = ? AND m.node_id = ?",
                userId, controllerId, nodeId);
        return nodeEnvelope(200, "Node found", nodes);
    }

    /** data [{"Mapped Nodes": [...]}, {categoryName, count, nodeList}...], as the server's node list. */
    public static String getViewNodes(Context context, String userId, String controllerId, int newNodeFlag, int mappedFlag) {
        org.json.JSONArray groups = new org.json.JSONArray();
        // The first element always holds the single key "Mapped Nodes" with this controller's
        // mapped nodes whose NODES row has node_flag equal to mappedFlag, bound as text.
        groups.put(nodeJson("Mapped Nodes", mappedNodes(context, "m.user_id = ? AND m.controller_id = ? AND n.node_flag = ?",
                userId, controllerId, String.valueOf(mappedFlag))));
        Cursor cursor = getDatabase(context).rawQuery(
                "SELECT category_id, category_name FROM NODE_CATEGORY GROUP BY category_id ORDER BY MIN(id)", null);
        while (cursor.moveToNext()) {
            // Then one element per category with its nodes of newNodeFlag and their number as a
            // string. Example: two stored categories give an array of three elements, and a
            // category with no such nodes has "count" "0".
            org.json.JSONArray nodes = nodesOfCategory(context, userId, cursor.getString(0), newNodeFlag);
            groups.put(nodeJson("categoryName", cursor.getString(1), "count", String.valueOf(nodes.length()),
                    "nodeList", nodes));
        }
        cursor.close();
        return nodeEnvelope(200, "Nodes found", groups);
    }

    public static void removeCommonId(Context context, String userId, String controllerId) {
        // Clears all common ids of the controller for this user, so a following run of
        // addCommonIds starts from nothing.
        getDatabase(context).delete("COMMON_IDS", "user_id = ? AND controller_id = ?", new String[]{userId, controllerId});
    }

    /** nodeRowId: the node's local row id (isNodeAvailable). */
    public static void addCommonIds(Context context, String userId, String controllerId, String nodeId, int nodeRowId,
                                    String categoryName, String serialNoList, String orderNumber, String smsFormat) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("controller_id", controllerId);
        values.put("node_id", nodeId);
        // node_row_id is the NODES id that getCommonIdDetails joins on; node_id is kept as well
        // because the MAPPED_NODES join uses it.
        values.put("node_row_id", nodeRowId);
        values.put("category_name", categoryName);
        values.put("serial_no_list", serialNoList);
        values.put("order_number", orderNumber);
        values.put("sms_format", smsFormat);
        getDatabase(context).insert("COMMON_IDS", null, values);
    }

    /**
     * data [{categoryName, smsFormat, nodeList [{nodeName, categoryName, nodeId, categoryId, serialNoList,
     * serialNo, QRCode, orderNumber}]}], nodes by order number; serialNo is the node's mapping on the controller.
     */
    public static String getCommonIdDetails(Context context, String userId, String controllerId) {
        SQLiteDatabase db = getDatabase(context);
        org.json.JSONArray groups = new org.json.JSONArray();
        // One group per category_name, placed by its first stored row; sms_format comes from one
        // of the group's rows, so when rows of one category differ in format only one value is
        // reported.
        Cursor group = db.rawQuery("SELECT category_name, sms_format FROM COMMON_IDS WHERE user_id = ? "
                + "AND controller_id = ? GROUP BY category_name ORDER BY MIN(id)", new String[]{userId, controllerId});
        while (group.moveToNext()) {
            org.json.JSONArray nodes = new org.json.JSONArray();
            // The inner JOIN on node_row_id drops common ids whose NODES row is gone, and the LEFT
            // JOIN to MAPPED_NODES with COALESCE gives serialNo "" for a node not mapped on this
            // controller.
            Cursor node = db.rawQuery("SELECT n.node_name, c.category_name, ci.node_id, n.category_id, "
                    + "ci.serial_no_list, COALESCE(m.serial_no, ''), n.qr_code, ci.order_number FROM COMMON_IDS ci "
                    + "JOIN NODES n ON n.id = ci.node_row_id LEFT JOIN NODE_CATEGORY c ON c.category_id = n.category_id "
                    + "LEFT JOIN MAPPED_NODES m ON m.user_id = ci.user_id AND m.node_id = ci.node_id "
                    + "AND m.controller_id = ci.controller_id WHERE ci.user_id = ? AND ci.controller_id = ? "
                    + "AND ci.category_name = ? ORDER BY CAST(ci.order_number AS INTEGER), ci.id",
                    new String[]{userId, controllerId, group.getString(0)});
            // Rows arrive sorted by order_number as an integer, so "10" follows "9" rather than
            // "1"; equal numbers keep insertion order by id.
            while (node.moveToNext()) {
                nodes.put(nodeJson("nodeName", node.getString(0), "categoryName", node.getString(1),
                        "nodeId", node.getString(2), "categoryId", node.getString(3), "serialNoList", node.getString(4),
                        "serialNo", node.getString(5), "QRCode", node.getString(6), "orderNumber", node.getString(7)));
            }
            // Each inner cursor is closed before the next group's query opens another.
            node.close();
            groups.put(nodeJson("categoryName", group.getString(0), "smsFormat", group.getString(1), "nodeList", nodes));
        }
        group.close();
        return nodeEnvelope(200, "Common ID settings found", groups);
    }

    private static ContentValues nodeValues(String categoryId, String nodeName, String qrCode, String userName,
                                            String mobileNumber, String modelName, String dateManufacture, int nodeFlag) {
        // The columns that both addNode and updateNewNode write; the user and node ids are left to
        // addNode.
        ContentValues values = new ContentValues();
        values.put("category_id", categoryId);
        values.put("node_name", nodeName);
        values.put("qr_code", qrCode);
        values.put("user_name", userName);
        values.put("mobile_number", mobileNumber);
        values.put("model_name", modelName);
        values.put("date_manufacture", dateManufacture);
        values.put("node_flag", nodeFlag);
        return values;
    }

    private static org.json.JSONArray nodesOfCategory(Context context, String userId, String categoryId, int nodeFlag) {
        org.json.JSONArray nodes = new org.json.JSONArray();
        // node_flag is bound as text; nodes come in NODES insertion order, and the LEFT JOIN
        // supplies the category name when that category is stored.
        Cursor cursor = getDatabase(context).rawQuery("SELECT n.qr_code, n.node_name, n.node_id, n.user_name, "
                + "n.model_name, n.date_manufacture, n.category_id, n.mobile_number, c.category_name FROM NODES n "
                + "LEFT JOIN NODE_CATEGORY c ON c.category_id = n.category_id "
                + "WHERE n.user_id = ? AND n.category_id = ? AND n.node_flag = ? ORDER BY n.id",
                new String[]{userId, categoryId, String.valueOf(nodeFlag)});
        while (cursor.moveToNext()) {
            nodes.put(nodeJson("QRCode", cursor.getString(0), "nodeName", cursor.getString(1), "nodeId", cursor.getString(2),
                    "userName", cursor.getString(3), "modelName", cursor.getString(4),
                    "dateManufacture", cursor.getString(5), "categoryId", cursor.getString(6),
                    "mobileNumber", cursor.getString(7), "categoryName", cursor.getString(8)));
        }
        cursor.close();
        return nodes;
    }

    private static org.json.JSONArray mappedNodes(Context context, String where, String... args) {
        org.json.JSONArray nodes = new org.json.JSONArray();
        // The where fragment is appended as SQL and must use the aliases m and n. The inner JOIN
        // drops mappings whose node is not stored for the same user, and categoryName comes from
        // MAPPED_NODES, not NODE_CATEGORY.
        Cursor cursor = getDatabase(context).rawQuery("SELECT n.qr_code, n.node_name, m.category_name, n.user_name, "
                + "n.mobile_number, m.controller_id, n.category_id, n.node_id, n.date_manufacture, n.model_name, "
                + "m.serial_no FROM MAPPED_NODES m JOIN NODES n ON n.user_id = m.user_id AND n.node_id = m.node_id "
                + "WHERE " + where + " ORDER BY m.id", args);
        while (cursor.moveToNext()) {
            nodes.put(nodeJson("QRCode", cursor.getString(0), "nodeName", cursor.getString(1),
                    "categoryName", cursor.getString(2), "userName", cursor.getString(3),
                    "mobileNumber", cursor.getString(4), "controllerId", cursor.getString(5),
                    "categoryId", cursor.getString(6), "nodeId", cursor.getString(7),
                    "dateManufacture", cursor.getString(8), "modelName", cursor.getString(9),
                    "serialNo", cursor.getString(10)));
        }
        cursor.close();
        return nodes;
    }

    /** The first column of the first row as an int, 0 when there is no row. */
    private static int nodeCount(Context context, String sql, String... args) {
        Cursor cursor = getDatabase(context).rawQuery(sql, args);
        // A query returning no row gives 0; a COUNT(*) query always returns one row, while SELECT
        // id gives the id itself.
        int value = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return value;
    }

    private static org.json.JSONObject nodeJson(Object... keyValues) {
        org.json.JSONObject object = new org.json.JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                // Reads the arguments as key, value pairs: an odd count throws
                // ArrayIndexOutOfBoundsException on the last key, and a non-String key a
                // ClassCastException. Null values become "" because org.json's put with null
                // removes the key instead of storing it.
                object.put((String) keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    private static String nodeEnvelope(int code, String message, Object data) {
        // The code passes through nodeJson as an Integer, so it stays a JSON number, like the code
        // written by reply and localReply.
        org.json.JSONObject reply = nodeJson("code", code, "message", message);
        if (data != null) {
            try {
                reply.put("data", data);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return reply.toString();
    }

    // ---- programs, zones, zone sets, valve and node status, standalone, program names ----

    /** Stores a program's name, or renames it when the program is stored already. */
    public static boolean verifyInsertProgramName(Context context, String programName, String userId,
                                                  String controllerId, int programId, int syncFlag) {
        // A rename is tried first and an insert made only when no row matched, so these calls
        // never add a second row for the same program; the result is always true.
        if (!updateProgramName(context, programName, userId, controllerId, programId, syncFlag)) {
            ContentValues values = new ContentValues();
            values.put("user_id", userId);
            values.put("controller_id", controllerId);
            values.put("program_id", programId);
            values.put("program_name", programName);
            values.put("sync_flag", syncFlag);
            getDatabase(context).insert("PROGRAMS", null, values);
        }
        return true;
    }

    /** Renames a stored program; false when the program is not stored. */
    public static boolean updateProgramName(Context context, String programName, String userId,
                                            String controllerId, int programId, int syncFlag) {
        ContentValues values = new ContentValues();
        values.put("program_name", programName);
        values.put("sync_flag", syncFlag);
        // update returns the number of matched rows; more than zero means the program was already
        // stored.
        return getDatabase(context).update("PROGRAMS", values, "user_id = ? AND controller_id = ? AND program_id = ?",
                new String[]{userId, controllerId, String.valueOf(programId)}) > 0;
    }

    /** True when a program of the controller already has this name. */
    public static boolean checkProgramName(Context context, String programName, String userId, String controllerId) {
        // Looks only at this controller's programs and ignores the program id, so checking a
        // program against its own current name also returns true.
        Cursor cursor = getDatabase(context).rawQuery(
                "SELECT 1 FROM PROGRAMS WHERE user_id = ? AND controller_id = ? AND program_name = ?",
                new String[]{userId, controllerId, programName});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /** The number of zone rows of a node in a program, 0 when there is none. */
    public static int ifZoneExists(Context context, String userId, String controllerId, String programId, String nodeId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT COUNT(*) FROM USER_PROGRAM WHERE user_id = ? AND "
                + "controller_id = ? AND program_id = ? AND node_id = ?", new String[]{userId, controllerId, programId, nodeId});
        // COUNT(*) always returns exactly one row, so the result of moveToFirst needs no check.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** Stores that a node belongs to a zone of a program; node is the node's local row id. */
    public static void addPrograms(Context context, String userId, String controllerId, String programId,
                                   String nodeId, String zoneId, String zoneName, int node) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("controller_id", controllerId);
        values.put("program_id", programId);
        values.put("node_id", nodeId);
        values.put("zone_id", zoneId);
        values.put("zone_name", zoneName);
        values.put("node", node);
        // node is the NODES row id that getZoneDetails joins on; node_id is the id used to find
        // the row again in updatePrograms and ifZoneExists.
        getDatabase(context).insert("USER_PROGRAM", null, values);
    }

    public static void updatePrograms(Context context, String userId, String controllerId, String programId,
                                      String nodeId, String zoneId, String zoneName, int node) {
        ContentValues values = new ContentValues();
        values.put("zone_id", zoneId);
        values.put("zone_name", zoneName);
        values.put("node", node);
        // Rows are found by node within the program, so calling this with another zone moves the
        // node into that zone rather than adding it twice.
        getDatabase(context).update("USER_PROGRAM", values, "user_id = ? AND controller_id = ? AND program_id = ? "
                + "AND node_id = ?", new String[]{userId, controllerId, programId, nodeId});
    }

    /** Deletes the node rows of a zone; the zone is given as "3" or "ZONE3". */
    public static void deleteUserProgram(Context context, String userId, String controllerId, String programId, String zone) {
        // The zone is normalised so that both "3" and "ZONE3" match the stored zone_name.
        getDatabase(context).delete("USER_PROGRAM", "user_id = ? AND controller_id = ? AND program_id = ? AND zone_name = ?",
                new String[]{userId, controllerId, programId, zoneName(zone)});
    }

    private static String zoneName(String zone) {
        // Example: "3" becomes "ZONE3", while "ZONE3" is returned unchanged.
        return zone.startsWith("ZONE") ? zone : "ZONE" + zone;
    }

    /** The stored programs with their zones, in the server's reply form {code, message, data}. */
    public static String getPrograms(Context context, String userId, String controllerId) {
        org.json.JSONArray programs = new org.json.JSONArray();
        try {
            // Programs come in ascending program_id; the user and controller ids are bound as
            // text.
            Cursor cursor = getDatabase(context).rawQuery("SELECT program_id, program_name FROM PROGRAMS WHERE "
                    + "user_id = ? AND controller_id = ? ORDER BY program_id", new String[]{userId, controllerId});
            while (cursor.moveToNext()) {
                org.json.JSONArray zones = new org.json.JSONArray();
                // Zones are grouped by id and name, giving one entry per zone however many nodes
                // it holds, with its smallest node_id as nodeId. zone_name sorts as text, so
                // "ZONE10" comes before "ZONE2".
                Cursor zoneCursor = getDatabase(context).rawQuery("SELECT zone_id, zone_name, MIN(node_id) FROM USER_PROGRAM "
                        + "WHERE user_id = ? AND controller_id = ? AND program_id = ? GROUP BY zone_id, zone_name ORDER BY zone_name",
                        new String[]{userId, controllerId, cursor.getString(0)});
                while (zoneCursor.moveToNext()) {
                    zones.put(new org.json.JSONObject().put("zoneId", zoneCursor.getString(0))
                            .put("zoneName", zoneCursor.getString(1)).put("nodeId", zoneCursor.getString(2)));
                }
                zoneCursor.close();
                // A program without zone rows still appears, with an empty zoneList.
                programs.put(new org.json.JSONObject().put("programId", cursor.getString(0))
                        .put("programName", cursor.getString(1)).put("zoneList", zones));
            }
            cursor.close();
            return reply(200, "Programs found", programs);
        } catch (org.json.JSONException e) {
            // A JSON error becomes a code 500 reply carrying the exception message instead of an
            // exception.
            return reply(500, e.getMessage(), null);
        }
    }

    /**
     * The stored nodes of a zone ("ZONE3" or "3") in the server's reply form: data {mappedNodes,
     * unMappedNodes}, each mapping a category name to [{nodeList: [{nodeId, serialNo, QRCode, nodeName}]}].
     * Only the zone's own nodes are stored, so unMappedNodes is empty.
     */
    public static String getZoneDetails(Context context, String userId, String controllerId, String programId, String zone) {
        try {
            org.json.JSONObject mapped = new org.json.JSONObject();
            // USER_PROGRAM's node is joined to the NODES row id and to this controller's
            // MAPPED_NODES entry, so a zone node with no mapping on the controller is left out.
            Cursor cursor = getDatabase(context).rawQuery("SELECT m.category_name, p.node_id, m.serial_no, n.qr_code, n.node_name "
                    + "FROM USER_PROGRAM p JOIN NODES n ON n.id = p.node JOIN MAPPED_NODES m ON m.user_id = p.user_id "
                    + "AND m.node_id = p.node_id AND m.controller_id = p.controller_id WHERE p.user_id = ? "
                    + "AND p.controller_id = ? AND p.program_id = ? AND p.zone_name = ?", new String[]{userId, controllerId, programId, zoneName(zone)});
            while (cursor.moveToNext()) {
                // The first row of a category creates its [{nodeList: []}] shell and later rows
                // append to that list. Example: two "Valve" rows and one "Sensor" row give Valve
                // with two nodes and Sensor with one.
                if (!mapped.has(cursor.getString(0))) {
                    mapped.put(cursor.getString(0), new org.json.JSONArray().put(new org.json.JSONObject().put("nodeList", new org.json.JSONArray())));
                }
                mapped.getJSONArray(cursor.getString(0)).getJSONObject(0).getJSONArray("nodeList").put(new org.json.JSONObject()
                        .put("nodeId", cursor.getString(1)).put("serialNo", cursor.getString(2))
                        .put("QRCode", cursor.getString(3)).put("nodeName", cursor.getString(4)));
            }
            cursor.close();
            // unMappedNodes is always an empty object, and code 200 is returned even when the zone
            // has no stored nodes.
            return reply(200, "Zone found", new org.json.JSONObject().put("mappedNodes", mapped).put("unMappedNodes", new org.json.JSONObject()));
        } catch (org.json.JSONException e) {
            return reply(500, e.getMessage(), null);
        }
    }

    /** Stores what was sent to (and received from) the controller for a setting; returns {code, message}. */
    public static String updateSetting(Context context, String userId, String controllerId, String referenceId,
                                       String menuSettingId, String sendData, String receivedData, String smsFormat,
                                       int syncFlag) {
        ContentValues values = new ContentValues();
        values.put("send_data", sendData);
        values.put("received_data", receivedData);
        values.put("sms_format", smsFormat);
        values.put("sync_flag", syncFlag);
        // These four values identify a setting; the update runs first and the insert only when
        // nothing matched, so writes through here keep one row per setting.
        String where = "user_id = ? AND controller_id = ? AND reference_id = ? AND menu_setting_id = ?";
        String[] args = new String[]{userId, controllerId, referenceId, menuSettingId};
        if (getDatabase(context).update("SETTINGS", values, where, args) == 0) {
            values.put("user_id", userId);
            values.put("controller_id", controllerId);
            values.put("reference_id", referenceId);
            values.put("menu_setting_id", menuSettingId);
            getDatabase(context).insert("SETTINGS", null, values);
        }
        // Always code 200 without data; the reply does not say whether the row was updated or
        // inserted.
        return reply(200, "Setting saved", null);
    }

    /** A stored setting in the server's reply form, data [entry]; code 404 when none is stored. */
    public static String getSetting(Context context, String userId, String controllerId, int referenceId, int menuSettingId) {
        // menuSettingId 0 asks for a whole menu, answered from the settings tree rather than from
        // a stored setting.
        if (menuSettingId == 0) {
            return getSettingsMenu(context, userId, controllerId, referenceId);
        }
        Cursor cursor = getDatabase(context).rawQuery("SELECT send_data, received_data, sms_format FROM SETTINGS WHERE "
                + "user_id = ? AND controller_id = ? AND reference_id = ? AND menu_setting_id = ?",
                new String[]{userId, controllerId, String.valueOf(referenceId), String.valueOf(menuSettingId)});
        try {
            // The tree entry is read before the stored row, since both branches below need it.
            org.json.JSONObject entry = getSettingsEntry(context, referenceId, menuSettingId);
            // No stored row: 404 when the tree has no entry either, otherwise the tree entry
            // alone, with empty sendData and receivedData.
            if (!cursor.moveToFirst()) {
                return entry == null ? reply(404, "No saved settings", null)
                        : reply(200, "Settings found", new org.json.JSONArray().put(entry));
            }
            // With a stored row its three values are laid over the tree entry, or over a
            // placeholder with empty menu fields when the tree has none; the entry's receivedData
            // "" is overwritten here.
            org.json.JSONObject setting = (entry != null ? entry : new org.json.JSONObject().put("referenceId", referenceId)
                    .put("menuSettingId", menuSettingId).put("menuItem", "").put("templateType", "").put("templateJson", "")
                    .put("programFlag", "")).put("sendData", cursor.getString(0)).put("receivedData", cursor.getString(1))
                    .put("smsFormat", cursor.getString(2));
            return reply(200, "Settings found", new org.json.JSONArray().put(setting));
        } catch (org.json.JSONException e) {
            return reply(500, e.getMessage(), null);
        } finally {
            cursor.close();
        }
    }

    /** The zone sets of a program: none are stored on the phone, so the list is empty. */
    public static String getZoneSets(Context context, String userId, String controllerId, String programId) {
        // All four parameters are ignored; the reply is always code 200 with an empty array.
        return reply(200, "Zone sets found", new org.json.JSONArray());
    }

    /** The standalone zones as last sent (setting 2/59), in the server's reply form {Name, zoneList}. */
    public static String getStandAlone(Context context, String userId, String controllerId, String programFlag) {
        // Reads what updateSetting last stored for reference 2, menu 59; it must parse as a JSON
        // object with a zoneList array, and anything else produces a 500 reply.
        Cursor cursor = getDatabase(context).rawQuery("SELECT send_data FROM SETTINGS WHERE user_id = ? AND "
                + "controller_id = ? AND reference_id = '2' AND menu_setting_id = '59'", new String[]{userId, controllerId});
        try {
            if (!cursor.moveToFirst()) {
                return reply(404, "No saved zones", null);
            }
            org.json.JSONArray zones = new org.json.JSONObject(cursor.getString(0)).getJSONArray("zoneList");
            // programFlag only names the reply: "1" gives "PROGRAM 1".
            return reply(200, "Zones found", new org.json.JSONObject().put("Name", "PROGRAM " + programFlag).put("zoneList", zones));
        } catch (org.json.JSONException e) {
            return reply(500, e.getMessage(), null);
        } finally {
            cursor.close();
        }
    }

    /**
     * The same envelope as localReply and nodeEnvelope; JSONException can only come from a null
     * key or a non-finite number, so it is rethrown unchecked.
     */
    private static String reply(int code, String message, Object data) {
        try {
            org.json.JSONObject reply = new org.json.JSONObject().put("code", code).put("message", message);
            return (data == null ? reply : reply.put("data", data)).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- settings menus: the settings tree shipped in SETTINGS_MENU, the entries hidden in HIDDEN_MENU ----

    /** The entries of one settings menu in the server's reply form; hidden entries carry hiddenFlag "0", programs their stored names. */
    private static String getSettingsMenu(Context context, String userId, String controllerId, int referenceId) {
        // HIDDEN_MENU is joined for this user and controller only, and PROGRAMS only when the menu
        // is reference 2, so other menus never pick up a program name. Ordering by rowid keeps the
        // order in which the tree was loaded.
        Cursor cursor = getDatabase(context).rawQuery("SELECT m.menu_setting_id, m.menu_item, m.template_type, m.template_json, "
                + "m.sub_menu_count, m.program_id, h.active_flag, p.program_name FROM SETTINGS_MENU m "
                + "LEFT JOIN HIDDEN_MENU h ON h.user_id = ? AND h.controller_id = ? AND h.reference_id = m.reference_id "
                + "AND h.sub_menu_id = m.menu_setting_id "
                + "LEFT JOIN PROGRAMS p ON m.reference_id = 2 AND p.user_id = ? AND p.controller_id = ? AND p.program_id = m.program_id "
                + "WHERE m.reference_id = ? ORDER BY m.rowid",
                new String[]{userId, controllerId, userId, controllerId, String.valueOf(referenceId)});
        try {
            org.json.JSONArray menus = new org.json.JSONArray();
            while (cursor.moveToNext()) {
                // A stored program name replaces the tree's menu text. hiddenFlag is inverted: a
                // HIDDEN_MENU row with active_flag 1 gives "0", while no row or any other flag
                // gives "1".
                menus.put(new org.json.JSONObject().put("menuSettingId", cursor.getString(0)).put("referenceId", referenceId)
                        .put("menuItem", cursor.isNull(7) ? cursor.getString(1) : cursor.getString(7))
                        .put("templateType", cursor.getString(2)).put("templateJson", cursor.getString(3))
                        .put("subMenuCount", cursor.getString(4)).put("programId", cursor.getString(5))
                        .put("hiddenFlag", !cursor.isNull(6) && cursor.getInt(6) == 1 ? "0" : "1").put("sendData", ""));
            }
            // An empty menu answers 404 without data.
            return menus.length() == 0 ? reply(404, "No settings found", null) : reply(200, "Settings found", menus);
        } catch (org.json.JSONException e) {
            return reply(500, e.getMessage(), null);
        } finally {
            cursor.close();
        }
    }

    /** One entry of the settings tree in the server's form, or null when the tree has no such entry. */
    private static org.json.JSONObject getSettingsEntry(Context context, int referenceId, int menuSettingId) throws org.json.JSONException {
        Cursor cursor = getDatabase(context).rawQuery("SELECT menu_item, template_type, template_json, sms_format, program_flag "
                + "FROM SETTINGS_MENU WHERE reference_id = ? AND menu_setting_id = ?",
                new String[]{String.valueOf(referenceId), String.valueOf(menuSettingId)});
        try {
            // The entry carries empty sendData and receivedData so getSetting can return it
            // unchanged when nothing is stored.
            return !cursor.moveToFirst() ? null : new org.json.JSONObject().put("referenceId", referenceId)
                    .put("menuSettingId", menuSettingId).put("menuItem", cursor.getString(0)).put("templateType", cursor.getString(1))
                    .put("templateJson", cursor.getString(2)).put("smsFormat", cursor.getString(3))
                    .put("programFlag", cursor.getString(4)).put("sendData", "").put("receivedData", "");
        } finally {
            cursor.close();
        }
    }

    /** The local row id of a hidden-menu entry, 0 when there is none. */
    public static int isHiddenMenuAvailable(Context context, String userId, String controllerId, int referenceId, int subMenuId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT id FROM HIDDEN_MENU WHERE user_id = ? AND controller_id = ? "
                + "AND reference_id = ? AND sub_menu_id = ?",
                new String[]{userId, controllerId, String.valueOf(referenceId), String.valueOf(subMenuId)});
        // The id returned is the hiddenRowId that updateHiddenMenu needs; 0 means the entry has no
        // row yet.
        int id = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return id;
    }

    /** Stores a hidden entry (syncFlag 0: the server knows it, 1: hidden offline). */
    public static long addHiddenMenu(Context context, String userId, String controllerId, int referenceId, int subMenuId,
                                     int syncFlag, String method) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("controller_id", controllerId);
        values.put("reference_id", referenceId);
        values.put("sub_menu_id", subMenuId);
        values.put("sync_flag", syncFlag);
        // A new row always starts hidden (active_flag 1); updateHiddenMenu is what shows it again.
        // The result is SQLiteDatabase.insert's row id, -1 when the insert fails.
        values.put("active_flag", 1);
        values.put("method", method);
        return getDatabase(context).insert("HIDDEN_MENU", null, values);
    }

    /** Hides (activeFlag 1) or shows (0) a stored entry again. */
    public static int updateHiddenMenu(Context context, String userId, String controllerId, int referenceId, int subMenuId,
                                       int hiddenRowId, int syncFlag, int activeFlag, String method) {
        ContentValues values = new ContentValues();
        values.put("sync_flag", syncFlag);
        values.put("active_flag", activeFlag);
        values.put("method", method);
        // Only the row id selects the row; the user, controller, reference and sub-menu arguments
        // take no part in the match. Returns the number of rows updated.
        return getDatabase(context).update("HIDDEN_MENU", values, "id = ?", new String[]{String.valueOf(hiddenRowId)});
    }

    // ---- my devices: controllers kept for the device lists, shared controllers, incoming SMS ----

    private static final String[] UNIT_KEYS = {"userDeviceId", "userId", "groupId", "simNumber", "deviceName",
            "deviceId", "status", "smsCount", "ctrlLatestMsg", "operationMode", "gprsMode", "dndStatus", "mobCctv",
            "wapIp", "wapPort", "wpsIp", "wpsPort", "ctrlStatusFlag", "motorStatus", "programNo", "userProgramName",
            "zoneNo", "ZoneRunTime", "zoneRemainingTime", "setFlow", "remFlow", "msgDesc", "shareUserId", "userName",
            "groupName", "subUserId"};
    /**
     * Index i of this list and of UNIT_KEYS name the same field, 31 each; units splits the list on
     * ", " and aliases column i to key i, for example controller_id AS userDeviceId and
     * share_user_name AS userName.
     */
    private static final String UNIT_COLUMNS = "controller_id, user_id, group_id, sim_number, device_name, device_id, "
            + "status, sms_count, ctrl_latest_msg, operation_mode, gprs_mode, dnd_status, mob_cctv, wap_ip, wap_port, "
            + "wps_ip, wps_port, ctrl_status_flag, motor_status, program_no, user_program_name, zone_no, zone_run_time, "
            + "zone_remaining_time, set_flow, rem_flow, msg_desc, share_user_id, share_user_name, group_name, sub_user_id";

    /** The number of stored rows of this controller (0 = not stored). */
    public static int isControllerAvailable(Context context, String controllerId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT COUNT(*) FROM CONTROLLER WHERE controller_id = ?",
                new String[]{controllerId});
        // COUNT(*) always yields one row; a result above 1 means several rows share the controller
        // id, which getUnsynced's MIN(id) lookup allows for.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public static Boolean addController(Context context, String controllerId, String userId, int groupId, int ownDevice,
                                        String simNumber, String deviceName, String deviceId, String status,
                                        String smsCount, String ctrlLatestMsg, String operationMode, String gprsMode,
                                        String dndStatus, String mobCctv, String wapIp, String wapPort, String wpsIp,
                                        String wpsPort, String ctrlStatusFlag, int syncStatus, String motorStatus,
                                        String programNo, String userProgramName, String zoneNo, String zoneRunTime,
                                        String zoneRemainingTime, String setFlow, String remFlow, String msgDesc) {
        // controllerValues fills the 27 columns shared with the shared-controller path; group_id
        // and dnd_status are added here.
        ContentValues values = controllerValues(controllerId, userId, ownDevice, simNumber, deviceName, deviceId, status,
                smsCount, ctrlLatestMsg, operationMode, gprsMode, mobCctv, wapIp, wapPort, wpsIp, wpsPort,
                ctrlStatusFlag, syncStatus, motorStatus, programNo, userProgramName, zoneNo, zoneRunTime,
                zoneRemainingTime, setFlow, remFlow, msgDesc);
        values.put("group_id", groupId);
        values.put("dnd_status", dndStatus);
        // insert returns -1 on failure, which is reported as false.
        return getDatabase(context).insert("CONTROLLER", null, values) != -1;
    }

    public static Boolean updateController(Context context, String controllerId, String userId, int groupId,
                                           int ownDevice, String simNumber, String deviceName, String deviceId,
                                           String status, String smsCount, String ctrlLatestMsg, String operationMode,
                                           String gprsMode, String dndStatus, String mobCctv, String wapIp,
                                           String wapPort, String wpsIp, String wpsPort, String ctrlStatusFlag,
                                           int syncStatus, String motorStatus, String programNo,
                                           String userProgramName, String zoneNo, String zoneRunTime,
                                           String zoneRemainingTime, String setFlow, String remFlow, String msgDesc) {
        ContentValues values = controllerValues(controllerId, userId, ownDevice, simNumber, deviceName, deviceId, status,
                smsCount, ctrlLatestMsg, operationMode, gprsMode, mobCctv, wapIp, wapPort, wpsIp, wpsPort,
                ctrlStatusFlag, syncStatus, motorStatus, programNo, userProgramName, zoneNo, zoneRunTime,
                zoneRemainingTime, setFlow, remFlow, msgDesc);
        values.put("group_id", groupId);
        values.put("dnd_status", dndStatus);
        // Every row with this controller id is rewritten; the result is true when at least one
        // matched, and nothing is inserted otherwise.
        return getDatabase(context).update("CONTROLLER", values, "controller_id = ?", new String[]{controllerId}) > 0;
    }

    /** Stores a controller another user shares with userId (ownDevice 2). */
    public static void addShareController(Context context, String userDeviceId, String userId, String groupId,
                                          int ownDevice, String simNumber, String deviceName, String deviceId,
                                          String shareUserId, String shareUserName, String status, String smsCount,
                                          String sms, String groupName, String operationMode, String mobCctv,
                                          String subUserId, String gprsMode, String wapIp, String wapPort, String wpsIp,
                                          String wpsPort, String ctrlStatusFlag, int syncStatus, String motorStatus,
                                          String programNo, String programName, String zoneNo, String zoneRunTime,
                                          String zoneRemainingTime, String setFlow, String remFlow, String msgDesc) {
        // userDeviceId is stored as controller_id, so a shared device is found again by the same
        // key as an own device.
        getDatabase(context).insert("CONTROLLER", null, shareValues(userDeviceId, userId, groupId, ownDevice, simNumber,
                deviceName, deviceId, shareUserId, shareUserName, status, smsCount, sms, groupName, operationMode,
                mobCctv, subUserId, gprsMode, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag, syncStatus, motorStatus,
                programNo, programName, zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc));
    }

    public static void updateShareController(Context context, String userDeviceId, String userId, String groupId,
                                             int ownDevice, String simNumber, String deviceName, String deviceId,
                                             String shareUserId, String shareUserName, String status, String smsCount,
                                             String sms, String groupName, String operationMode, String mobCctv,
                                             String subUserId, String gprsMode, String wapIp, String wapPort,
                                             String wpsIp, String wpsPort, String ctrlStatusFlag, int syncStatus,
                                             String motorStatus, String programNo, String programName, String zoneNo,
                                             String zoneRunTime, String zoneRemainingTime, String setFlow,
                                             String remFlow, String msgDesc) {
        // Matches on controller_id alone, so the update reaches the row whatever its user or
        // ownership.
        getDatabase(context).update("CONTROLLER", shareValues(userDeviceId, userId, groupId, ownDevice, simNumber,
                deviceName, deviceId, shareUserId, shareUserName, status, smsCount, sms, groupName, operationMode,
                mobCctv, subUserId, gprsMode, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag, syncStatus, motorStatus,
                programNo, programName, zoneNo, zoneRunTime, zoneRemainingTime, setFlow, remFlow, msgDesc),
                "controller_id = ?", new String[]{userDeviceId});
    }

    private static ContentValues shareValues(String userDeviceId, String userId, String groupId, int ownDevice,
                                             String simNumber, String deviceName, String deviceId, String shareUserId,
                                             String shareUserName, String status, String smsCount, String sms,
                                             String groupName, String operationMode, String mobCctv, String subUserId,
                                             String gprsMode, String wapIp, String wapPort, String wpsIp,
                                             String wpsPort, String ctrlStatusFlag, int syncStatus, String motorStatus,
                                             String programNo, String programName, String zoneNo, String zoneRunTime,
                                             String zoneRemainingTime, String setFlow, String remFlow, String msgDesc) {
        // The shared fields map onto the common columns: sms becomes ctrl_latest_msg and
        // programName user_program_name. No dnd_status is written for shared controllers.
        ContentValues values = controllerValues(userDeviceId, userId, ownDevice, simNumber, deviceName, deviceId, status,
                smsCount, sms, operationMode, gprsMode, mobCctv, wapIp, wapPort, wpsIp, wpsPort, ctrlStatusFlag,
                syncStatus, motorStatus, programNo, programName, zoneNo, zoneRunTime, zoneRemainingTime, setFlow,
                remFlow, msgDesc);
        values.put("group_id", groupId);
        values.put("share_user_id", shareUserId);
        values.put("share_user_name", shareUserName);
        values.put("group_name", groupName);
        values.put("sub_user_id", subUserId);
        return values;
    }

    private static ContentValues controllerValues(String controllerId, String userId, int ownDevice, String simNumber,
                                                  String deviceName, String deviceId, String status, String smsCount,
                                                  String ctrlLatestMsg, String operationMode, String gprsMode,
                                                  String mobCctv, String wapIp, String wapPort, String wpsIp,
                                                  String wpsPort, String ctrlStatusFlag, int syncStatus,
                                                  String motorStatus, String programNo, String userProgramName,
                                                  String zoneNo, String zoneRunTime, String zoneRemainingTime,
                                                  String setFlow, String remFlow, String msgDesc) {
        // All arguments are positional and most are Strings, so swapping two of them still
        // compiles and stores each value in the other's column.
        ContentValues values = new ContentValues();
        values.put("controller_id", controllerId);
        values.put("user_id", userId);
        values.put("own_device", ownDevice);
        values.put("sim_number", simNumber);
        values.put("device_name", deviceName);
        values.put("device_id", deviceId);
        values.put("status", status);
        values.put("sms_count", smsCount);
        values.put("ctrl_latest_msg", ctrlLatestMsg);
        values.put("operation_mode", operationMode);
        values.put("gprs_mode", gprsMode);
        values.put("mob_cctv", mobCctv);
        values.put("wap_ip", wapIp);
        values.put("wap_port", wapPort);
        values.put("wps_ip", wpsIp);
        values.put("wps_port", wpsPort);
        values.put("ctrl_status_flag", ctrlStatusFlag);
        values.put("sync_status", syncStatus);
        values.put("motor_status", motorStatus);
        values.put("program_no", programNo);
        values.put("user_program_name", userProgramName);
        values.put("zone_no", zoneNo);
        values.put("zone_run_time", zoneRunTime);
        values.put("zone_remaining_time", zoneRemainingTime);
        values.put("set_flow", setFlow);
        values.put("rem_flow", remFlow);
        values.put("msg_desc", msgDesc);
        return values;
    }

    /** Records a motor switch; online false leaves the row to be synced (sync_status 1, sync_type the switch's type). */
    public static void updateControllerOnOff(Context context, String userId, String userDeviceId, String status,
                                             String type, boolean online) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Online means the server already has the switch, so the row is left clear; offline sets
        // sync_status 1 and keeps the type for the sync, and setSynced clears both again. A null
        // in ContentValues writes SQL NULL.
        values.put("sync_status", online ? 0 : 1);
        values.put("sync_type", online ? null : type);
        getDatabase(context).update("CONTROLLER", values, "controller_id = ?", new String[]{userDeviceId});
    }

    /** The user's groups, in the server's reply form: data [{userGroupId, groupName}]. */
    public static String getMyControllerGroups(Context context, String userId) {
        // The AS aliases become the JSON keys, because envelope keys each value by its column
        // name.
        Cursor cursor = getDatabase(context).rawQuery(
                "SELECT group_id AS userGroupId, group_name AS groupName FROM GROUPS WHERE user_id = ? ORDER BY group_id",
                new String[]{userId});
        return envelope(cursor, "No groups found");
    }

    /** The server id of the user's group with this name, 0 when there is none. */
    public static int getGroupId(Context context, String userId, String groupName) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT group_id FROM GROUPS WHERE user_id = ? AND group_name = ?",
                new String[]{userId, groupName});
        // Only the first matching group is read; 0 stands for no group of that name.
        int groupId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return groupId;
    }

    /** The user's own controllers of a group, in the server's reply form. */
    public static String getMyControllerDetails(Context context, String userId, String userGroupId) {
        // own_device 1 limits the list to the user's own controllers; the group id is bound as
        // text.
        return units(context, "user_id = ? AND group_id = ? AND own_device = 1", userId, userGroupId);
    }

    /** The user's controllers with this ownership (1 = own, 2 = shared), in the server's reply form. */
    public static String getMyAllControllerDetails(Context context, String userId, String ownDevice) {
        return units(context, "user_id = ? AND own_device = ?", userId, ownDevice);
    }

    /** The users who share controllers with userId: data [{userName, shareUserId}]. */
    public static String getShareUserList(Context context, String userId, String ownDevice) {
        // DISTINCT gives one entry per sharing user even when that user shares several
        // controllers.
        Cursor cursor = getDatabase(context).rawQuery("SELECT DISTINCT share_user_name AS userName, share_user_id AS "
                + "shareUserId FROM CONTROLLER WHERE user_id = ? AND own_device = ?", new String[]{userId, ownDevice});
        return envelope(cursor, "No shared devices found");
    }

    /** The controllers shareUserId shares with userId, in the server's reply form. */
    public static String getShareControllerDetails(Context context, String userId, String shareUserId) {
        return units(context, "user_id = ? AND share_user_id = ? AND own_device = 2", userId, shareUserId);
    }

    private static String units(Context context, String where, String... args) {
        StringBuilder columns = new StringBuilder();
        String[] names = UNIT_COLUMNS.split(", ");
        for (int i = 0; i < names.length; i++) {
            // Builds "controller_id AS userDeviceId, user_id AS userId, ..." so that envelope
            // emits the server's key for every column.
            columns.append(i == 0 ? "" : ", ").append(names[i]).append(" AS ").append(UNIT_KEYS[i]);
        }
        // Sorted by controller_id read as an integer, so "9" comes before "10".
        Cursor cursor = getDatabase(context).rawQuery("SELECT " + columns + " FROM CONTROLLER WHERE " + where
                + " ORDER BY CAST(controller_id AS INTEGER)", args);
        return envelope(cursor, "No devices found");
    }

    /** The rows as {code 200, message, data [row objects keyed by column name]}, or code 404 when none. */
    private static String envelope(Cursor cursor, String emptyMessage) {
        org.json.JSONArray data = new org.json.JSONArray();
        org.json.JSONObject reply = new org.json.JSONObject();
        try {
            while (cursor.moveToNext()) {
                org.json.JSONObject row = new org.json.JSONObject();
                // Keys are the column names or their aliases; SQL NULL becomes "" so every key is
                // present in each row.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
                }
                data.put(row);
            }
            // An empty result still carries data: [] with code 404, unlike reply, which drops
            // data; every 200 says "Devices found", group and share-user lists included.
            reply.put("code", data.length() > 0 ? 200 : 404);
            reply.put("message", data.length() > 0 ? "Devices found" : emptyMessage);
            reply.put("data", data);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return reply.toString();
    }

    /** The power state of the controller with this SIM: keys powerStatus, phase, sim_number. */
    public static ArrayList<HashMap<String, String>> getPowerStatus(Context context, String simNumber) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // A null SIM returns the empty list without querying.
        if (simNumber == null) {
            return rows;
        }
        Cursor cursor = getDatabase(context).rawQuery("SELECT motor_status FROM CONTROLLER WHERE sim_number = ?",
                new String[]{simNumber});
        while (cursor.moveToNext()) {
            // A null or empty status is treated as "NA", which guarantees a first character for
            // the substring below.
            String motorStatus = cursor.isNull(0) || cursor.getString(0).isEmpty() ? "NA" : cursor.getString(0);
            HashMap<String, String> row = new HashMap<String, String>();
            // A status ending in "PHASE" counts as powered and the phase is its first character:
            // "3PHASE" gives powerStatus "1" and phase "3", while "NA" gives "0" and "N".
            row.put("powerStatus", motorStatus.endsWith("PHASE") ? "1" : "0");
            row.put("phase", motorStatus.substring(0, 1));
            row.put("sim_number", simNumber);
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /** "-1" when no stored controller has this SIM, else its message count. */
    public static String isSimAvailable(Context context, String simNumber) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT sms_count FROM CONTROLLER WHERE sim_number = ?",
                new String[]{simNumber});
        // Only the first matching row is read; a stored controller whose sms_count is NULL reports
        // "0", keeping "-1" for an unknown SIM.
        String count = cursor.moveToFirst() ? (cursor.isNull(0) ? "0" : cursor.getString(0)) : "-1";
        cursor.close();
        return count;
    }

    /** Keeps a controller's latest SMS, its description and message count; syncStatus 1 = not yet on the server. */
    public static void updateSMS(Context context, String smsBody, int syncStatus, int smsCount, String simNumber,
                                 String controllerMessage) {
        ContentValues values = new ContentValues();
        values.put("ctrl_latest_msg", smsBody);
        values.put("msg_desc", controllerMessage);
        values.put("sms_count", String.valueOf(smsCount));
        values.put("sync_status", syncStatus);
        // Every stored row with this SIM is updated, so a controller kept for several users gets
        // the same message on each row; the count is stored as text.
        getDatabase(context).update("CONTROLLER", values, "sim_number = ?", new String[]{simNumber});
    }

    /** The stored controllers with this SIM: keys controllerId, userId. */
    public static ArrayList<HashMap<String, String>> getControllerId(Context context, String simNumber) {
        // Several maps come back when more than one stored row has the SIM.
        return rows(getDatabase(context).rawQuery("SELECT controller_id, user_id FROM CONTROLLER WHERE sim_number = ?",
                new String[]{simNumber}),
                "controllerId", "userId");
    }

    // ---- settings screens (FinalScreen's template screens) ----

    /** The stored program names, in the server's reply form {code, message, data: [{programName, programId}]}. */
    public static String getProgramList(Context context, String userId, String controllerId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT program_name, program_id FROM PROGRAMS WHERE user_id = ? "
                + "AND controller_id = ? ORDER BY program_id", new String[]{userId, controllerId});
        try {
            org.json.JSONArray programs = new org.json.JSONArray();
            while (cursor.moveToNext()) {
                programs.put(new org.json.JSONObject().put("programName", cursor.getString(0)).put("programId", cursor.getString(1)));
            }
            // An empty list answers 404 without data; a JSON error answers 500 with its message.
            return programs.length() == 0 ? reply(404, "No programs stored", null) : reply(200, "Programs found", programs);
        } catch (org.json.JSONException e) {
            return reply(500, e.getMessage(), null);
        } finally {
            cursor.close();
        }
    }

    /**
     * The nodes of the controller's calibration setting (the one whose commands hold C001), as the
     * server's getNodes reply {code, message, data: [{nodeName, nodeId, serialNo, nodeValue, QRCode}]}:
     * its stored sendData is that node list. Code 404 when no node list is stored.
     */
    public static String getCommonCalibrationSetting(Context context, String userId, String controllerId) {
        // sms_format must contain "C001" in double quotes and send_data must start with "[", so
        // only a stored JSON array qualifies; SQLite's LIKE ignores ASCII case, and only the first
        // matching row is used.
        Cursor cursor = getDatabase(context).rawQuery("SELECT send_data FROM SETTINGS WHERE user_id = ? AND controller_id = ? "
                + "AND sms_format LIKE ? AND send_data LIKE ?", new String[]{userId, controllerId, "%\"C001\"%", "[%"});
        try {
            if (!cursor.moveToFirst()) {
                return reply(404, "No nodes stored", null);
            }
            // The stored text is parsed again; text that does not parse as an array gives a 500
            // reply.
            return reply(200, "Nodes found", new org.json.JSONArray(cursor.getString(0)));
        } catch (org.json.JSONException e) {
            return reply(500, e.getMessage(), null);
        } finally {
            cursor.close();
        }
    }

    // ---- controllers: stock categories and devices, customers' controllers, service requests ----

    /** A reply in the server's form {code, message, data} for the offline paths (data left out when null). */
    private static String localReply(int code, String message, Object data) {
        // The same envelope as reply; data is added only when given, so a 404 carries no data key.
        org.json.JSONObject reply = new org.json.JSONObject();
        try {
            reply.put("code", code).put("message", message);
            if (data != null) {
                reply.put("data", data);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply.toString();
    }

    /** The cursor's rows as maps, keyed by the given names in the order of the selected columns; closes the cursor. */
    private static ArrayList<HashMap<String, String>> rows(Cursor cursor, String... keys) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // keys may be fewer than the selected columns; extra columns are ignored, and the cursor
        // is closed after the last row.
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < keys.length; i++) {
                row.put(keys[i], cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /** The rows of a query as JSON objects, keyed by the given names in the order of the selected columns. */
    private static org.json.JSONArray queryJson(Context context, String sql, String[] args, String... keys) {
        // Unlike rows, SQL NULL becomes "" here, so every key is present in each object.
        org.json.JSONArray rows = new org.json.JSONArray();
        Cursor cursor = getDatabase(context).rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                org.json.JSONObject row = new org.json.JSONObject();
                for (int i = 0; i < keys.length; i++) {
                    row.put(keys[i], cursor.isNull(i) ? "" : cursor.getString(i));
                }
                rows.put(row);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * The first column of the first row as an int, or 0 when the query returns no row.
     */
    private static int count(Context context, String sql, String... args) {
        Cursor cursor = getDatabase(context).rawQuery(sql, args);
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /** The product categories (stored by addCategory), as the server's category list. */
    public static String getCategoryList(Context context, String userId) {
        // userId is not used: every stored category is listed, ordered by category_id.
        org.json.JSONArray categories = queryJson(context, "SELECT category_id, category_name FROM NODE_CATEGORY ORDER BY category_id",
                null, "categoryId", "categoryName");
        return categories.length() == 0 ? localReply(404, "No device categories stored on this phone", null)
                : localReply(200, "Categories", categories);
    }

    /** The number of the user's stored stock devices of the category (0 = none). */
    public static int isSellingDeviceAvailable(Context context, String categoryId, String userId) {
        // A count of the user's stored devices in the category, bound as text.
        return count(context, "SELECT COUNT(*) FROM SELLING_DEVICE WHERE category_id = ? AND user_id = ?", categoryId, userId);
    }

    private static ContentValues sellingDevice(String userId, String categoryId, String productId, String modelId,
                                               String deviceId, String modelName) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("category_id", categoryId);
        values.put("product_id", productId);
        values.put("model_id", modelId);
        values.put("device_id", deviceId);
        values.put("model_name", modelName);
        return values;
    }

    public static void addCategoryDevices(Context context, String userId, String categoryId, String productId, String modelId,
                                          String deviceId, String modelName) {
        // Inserts without checking for a stored product; updateCategoryDevices is the path that
        // avoids a second row.
        getDatabase(context).insert("SELLING_DEVICE", null, sellingDevice(userId, categoryId, productId, modelId, deviceId, modelName));
    }

    /** Updates the stored stock device with this product id, or stores it when there is none yet. */
    public static void updateCategoryDevices(Context context, String userId, String categoryId, String productId, String modelId,
                                             String deviceId, String modelName) {
        ContentValues values = sellingDevice(userId, categoryId, productId, modelId, deviceId, modelName);
        // Keyed by user and product id; all six columns, category included, are rewritten, and an
        // insert follows only when nothing matched.
        if (getDatabase(context).update("SELLING_DEVICE", values, "user_id = ? AND product_id = ?",
                new String[]{userId, productId}) == 0) {
            getDatabase(context).insert("SELLING_DEVICE", null, values);
        }
    }

    /** The user's stored stock devices of a category, as the server's list of selling units. */
    public static String getCategorySellingDevices(Context context, String userId, String categoryId, String categoryName) {
        // Code 200 with an empty array when the category has no stored devices; the category name
        // becomes the message.
        org.json.JSONArray devices = queryJson(context, "SELECT device_id, product_id, model_id, model_name, category_id"
                        + " FROM SELLING_DEVICE WHERE user_id = ? AND category_id = ? ORDER BY product_id",
                new String[]{userId, categoryId}, "deviceId", "productId", "modelId", "modelName", "categoryId");
        return localReply(200, categoryName, devices);
    }

    public static void deleteSellingDevice(Context context, String userId, String productId) {
        getDatabase(context).delete("SELLING_DEVICE", "user_id = ? AND product_id = ?", new String[]{userId, productId});
    }

    public static void updateSellingDevices(Context context, String userId, String deviceId, String modelId, String categoryId,
                                            String dateManufacture) {
        ContentValues values = new ContentValues();
        values.put("model_id", modelId);
        values.put("category_id", categoryId);
        values.put("date_manufacture", dateManufacture);
        // Matches by device_id rather than by product_id as updateCategoryDevices does; the
        // product and model name stay as they were.
        getDatabase(context).update("SELLING_DEVICE", values, "user_id = ? AND device_id = ?", new String[]{userId, deviceId});
    }

    /** One stored stock device by its device id, as the server's device details. */
    public static String getSellingDevices(Context context, String userId, String deviceId) {
        org.json.JSONArray devices = queryJson(context, "SELECT model_id, category_id, date_manufacture FROM SELLING_DEVICE"
                + " WHERE user_id = ? AND device_id = ?", new String[]{userId, deviceId}, "modelId", "categoryId", "dateManufacture");
        try {
            // data is the first object itself, not an array; further rows with the same device id
            // are ignored.
            return devices.length() == 0 ? localReply(404, "This device is not stored on this phone", null)
                    : localReply(200, "Device details", devices.getJSONObject(0));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ContentValues customerController(String userId, String subUserId, String groupId, int ownDevice,
                                                    String simNumber, String deviceName, String deviceId, String status,
                                                    String customerId, String customerName, String customerNumber,
                                                    String groupName, String mobCctv, String gprsMode, String wapIp,
                                                    String wapPort, String wpsIp, String wpsPort, String ctrlStatusFlag,
                                                    String operationMode) {
        // Carries the customer columns and no SMS, program or flow fields, which controllerValues
        // writes for the other kinds.
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("sub_user_id", subUserId);
        values.put("group_id", groupId);
        values.put("own_device", ownDevice);
        values.put("sim_number", simNumber);
        values.put("device_name", deviceName);
        values.put("device_id", deviceId);
        values.put("status", status);
        values.put("customer_id", customerId);
        values.put("customer_name", customerName);
        values.put("customer_number", customerNumber);
        values.put("group_name", groupName);
        values.put("mob_cctv", mobCctv);
        values.put("gprs_mode", gprsMode);
        values.put("wap_ip", wapIp);
        values.put("wap_port", wapPort);
        values.put("wps_ip", wpsIp);
        values.put("wps_port", wpsPort);
        values.put("ctrl_status_flag", ctrlStatusFlag);
        values.put("operation_mode", operationMode);
        return values;
    }

    public static void addCustomerController(Context context, String userDeviceId, String userId, String subUserId, String groupId,
                                             int ownDevice, String simNumber, String deviceName, String deviceId, String status,
                                             String customerId, String customerName, String customerNumber, String groupName,
                                             String mobCctv, String gprsMode, String wapIp, String wapPort, String wpsIp,
                                             String wpsPort, String ctrlStatusFlag, String operationMode) {
        ContentValues values = customerController(userId, subUserId, groupId, ownDevice, simNumber, deviceName, deviceId, status,
                customerId, customerName, customerNumber, groupName, mobCctv, gprsMode, wapIp, wapPort, wpsIp, wpsPort,
                ctrlStatusFlag, operationMode);
        // controller_id is added only on insert because the update uses it to find the row.
        values.put("controller_id", userDeviceId);
        getDatabase(context).insert("CONTROLLER", null, values);
    }

    public static void updateCustomerController(Context context, String userDeviceId, String userId, String subUserId, String groupId,
                                                int ownDevice, String simNumber, String deviceName, String deviceId, String status,
                                                String customerId, String customerName, String customerNumber, String groupName,
                                                String mobCctv, String gprsMode, String wapIp, String wapPort, String wpsIp,
                                                String wpsPort, String ctrlStatusFlag, String operationMode) {
        // Matches on controller id and rewrites all twenty columns, leaving controller_id
        // unchanged.
        getDatabase(context).update("CONTROLLER", customerController(userId, subUserId, groupId, ownDevice, simNumber, deviceName,
                deviceId, status, customerId, customerName, customerNumber, groupName, mobCctv, gprsMode, wapIp, wapPort,
                wpsIp, wpsPort, ctrlStatusFlag, operationMode), "controller_id = ?", new String[]{userDeviceId});
    }

    /** The customers of the stored controllers of this kind (ownDevice), as the server's customer list. */
    public static String getCustomerController(Context context, String ownDevice) {
        // DISTINCT over the three customer columns gives one entry per customer, returned under
        // the keys userId, userName and mobileNumber.
        org.json.JSONArray customers = queryJson(context, "SELECT DISTINCT customer_id, customer_name, customer_number"
                        + " FROM CONTROLLER WHERE own_device = ? ORDER BY customer_name", new String[]{ownDevice},
                "userId", "userName", "mobileNumber");
        return customers.length() == 0 ? localReply(404, "No customer devices stored on this phone", null)
                : localReply(200, "Customers", customers);
    }

    /** A customer's stored controllers, as the server's list of the customer's devices. */
    public static String getCustomerControllerDetails(Context context, String customerId) {
        // The seventeen columns map in order to the keys listed below; a missing value becomes "".
        org.json.JSONArray controllers = queryJson(context, "SELECT controller_id, device_name, device_id, group_id, status,"
                        + " sim_number, operation_mode, group_name, mob_cctv, gprs_mode, dnd_status, sub_user_id, ctrl_status_flag,"
                        + " wap_ip, wap_port, wps_ip, wps_port FROM CONTROLLER WHERE customer_id = ? ORDER BY controller_id",
                new String[]{customerId}, "userDeviceId", "deviceName", "deviceId", "groupId", "status", "simNumber",
                "operationMode", "groupName", "mobCctv", "gprsMode", "dndStatus", "subUserId", "ctrlStatusFlag",
                "wapIp", "wapPort", "wpsIp", "wpsPort");
        return controllers.length() == 0 ? localReply(404, "No devices of this customer stored on this phone", null)
                : localReply(200, "Customer devices", controllers);
    }

    /** The controller (a customer's, with a service request) as the service request list names it. */
    private static ContentValues requestController(String userId, String qrCode, int ownDevice, String dealerId,
                                                   String dealerName, String customerId, String customerName,
                                                   String customerNumber) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        // The QR code is stored in the device_id column.
        values.put("device_id", qrCode);
        values.put("own_device", ownDevice);
        values.put("dealer_id", dealerId);
        values.put("dealer_name", dealerName);
        values.put("customer_id", customerId);
        values.put("customer_name", customerName);
        values.put("customer_number", customerNumber);
        return values;
    }

    public static void addRequestController(Context context, String userDeviceId, String userId, String qrCode, int ownDevice,
                                            String dealerId, String dealerName, String customerId, String customerName,
                                            String customerNumber) {
        ContentValues values = requestController(userId, qrCode, ownDevice, dealerId, dealerName, customerId, customerName,
                customerNumber);
        values.put("controller_id", userDeviceId);
        getDatabase(context).insert("CONTROLLER", null, values);
    }

    public static void updateServiceRequestController(Context context, String userDeviceId, String userId, String qrCode,
                                                      int ownDevice, String dealerId, String dealerName, String customerId,
                                                      String customerName, String customerNumber) {
        getDatabase(context).update("CONTROLLER", requestController(userId, qrCode, ownDevice, dealerId, dealerName, customerId,
                customerName, customerNumber), "controller_id = ?", new String[]{userDeviceId});
    }

    /** A service request raised without a network connection; sync 1 marks it for the sync to send. */
    public static void addCreateRequest(Context context, String userId, String userDeviceId, String dealerId, String serviceDesc,
                                        int sync) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("user_device_id", userDeviceId);
        values.put("dealer_id", dealerId);
        values.put("service_desc", serviceDesc);
        // Each new request starts with service_status "1", which updateServiceRequest moves to 2
        // or 3; no service_request_id is written here.
        values.put("service_status", "1");
        values.put("sync", sync);
        getDatabase(context).insert("SERVICE_REQUEST", null, values);
    }

    /** Stores (or replaces) a controller's details as the controller screen last loaded them. */
    public static void updateControllerDetails(Context context, String userId, String userDeviceId, int groupId, String dealerId,
                                               String mobileCountryCode, String simNumber, String deviceId, String deviceName,
                                               String groupName, String operationMode, String modelName,
                                               String dateOfManufacture, String serviceDealerName,
                                               String serviceDealerMobileNumber, String manualStatus, String dndStatus,
                                               String gprsMode, String mobCctv, int cctvStatusFlag, String wapIp, String wapPort,
                                               String wpsIp, String wpsPort, String appSmsMode, String productId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        // group_id is stored as text here, while addController stores it as an int.
        values.put("group_id", String.valueOf(groupId));
        values.put("dealer_id", dealerId);
        values.put("mobile_country_code", mobileCountryCode);
        values.put("sim_number", simNumber);
        values.put("device_id", deviceId);
        values.put("device_name", deviceName);
        values.put("group_name", groupName);
        values.put("operation_mode", operationMode);
        values.put("model_name", modelName);
        values.put("date_of_manufacture", dateOfManufacture);
        values.put("service_dealer_name", serviceDealerName);
        values.put("service_dealer_mobile_number", serviceDealerMobileNumber);
        values.put("manual_status", manualStatus);
        values.put("dnd_status", dndStatus);
        values.put("gprs_mode", gprsMode);
        values.put("mob_cctv", mobCctv);
        values.put("cctv_status_flag", cctvStatusFlag);
        values.put("wap_ip", wapIp);
        values.put("wap_port", wapPort);
        values.put("wps_ip", wpsIp);
        values.put("wps_port", wpsPort);
        values.put("app_sms_mode", appSmsMode);
        values.put("product_id", productId);
        // Rewrites the row with this controller id, or inserts one with that id when none matched.
        if (getDatabase(context).update("CONTROLLER", values, "controller_id = ?", new String[]{userDeviceId}) == 0) {
            values.put("controller_id", userDeviceId);
            getDatabase(context).insert("CONTROLLER", null, values);
        }
    }

    /**
     * Stores a changed mode of a controller: column "OPERATION_MODE", "GPRS_MODE" or "APP_SMS_MODE".
     * Offline (isOnline false) the row is marked for the sync to send.
     */
    public static void updateControllerWps(Context context, String userId, String userDeviceId, String value, String column,
                                           Boolean isOnline) {
        ContentValues values = new ContentValues();
        // The column name is lower-cased with Locale.US so "GPRS_MODE" becomes gprs_mode under any
        // device language, including ones whose case rules change the letter i.
        values.put(column.toLowerCase(java.util.Locale.US), value);
        // isOnline is a Boolean, so null throws NullPointerException when it is unboxed here.
        values.put("sync_status", isOnline ? 0 : 1);
        getDatabase(context).update("CONTROLLER", values, "controller_id = ?", new String[]{userDeviceId});
    }

    /** A stored controller's details, as the server's controller details with the owner's groups. */
    public static String getMyViewControllerDetails(Context context, String userDeviceId) {
        // dealer_id is selected twice, as serviceDealerId and as dealerId; keys pair with columns
        // by position, so both lists must keep the same length and order.
        org.json.JSONArray controllers = queryJson(context, "SELECT sim_number, device_name, mobile_country_code, dealer_id,"
                        + " manual_status, dnd_status, service_dealer_name, service_dealer_mobile_number, device_id, product_desc,"
                        + " date_of_manufacture, model_name, product_id, category_name, operation_mode, group_name, dealer_id,"
                        + " group_id, controller_id, user_id, gprs_mode, cctv_status_flag, mob_cctv, wap_ip, wap_port, wps_ip,"
                        + " wps_port, app_sms_mode, customer_name, customer_number FROM CONTROLLER WHERE controller_id = ?",
                new String[]{userDeviceId}, "simNumber", "deviceName", "mobileCountryCode", "serviceDealerId", "manualStatus",
                "dndStatus", "serviceDealerName", "serviceDealerMobileNumber", "deviceId", "productDesc", "dateOfManufacture",
                "modelName", "productId", "categoryName", "operationMode", "groupName", "dealerId", "groupId", "userDeviceId",
                "userId", "gprsMode", "cctvStatusFlag", "mobCctv", "wapIp", "wapPort", "wpsIp", "wpsPort", "appSmsMode",
                "customerName", "cutomerNumber");
        if (controllers.length() == 0) {
            return localReply(404, "This controller is not stored on this phone", null);
        }
        try {
            org.json.JSONObject controller = controllers.getJSONObject(0);
            org.json.JSONArray groups = new org.json.JSONArray();
            // The owner's groups follow; each groupId is parsed as an int, so a non-numeric stored
            // group id throws NumberFormatException.
            for (HashMap<String, String> group : getGroupValues(context, controller.getString("userId"))) {
                groups.put(new org.json.JSONObject().put("userGroupId", Integer.parseInt(group.get("groupId")))
                        .put("userId", controller.getString("userId")).put("groupName", group.get("groupName")));
            }
            return localReply(200, "Controller details", new org.json.JSONObject().put("controllerDetails", controller)
                    .put("groupDetails", groups));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean deleteLocalDbController(Context context, String userId, String controllerId) {
        // userId is not used: every row with this controller id is removed, and the result is true
        // when any row was deleted.
        return getDatabase(context).delete("CONTROLLER", "controller_id = ?", new String[]{controllerId}) > 0;
    }

    /**
     * Parallel to SERVICE_REQUEST_COLUMNS with 21 entries each; getServiceRequest and
     * serviceRequest both pair them by index.
     */
    private static final String[] SERVICE_REQUEST_KEYS = {"userName", "mobileNumber", "countryCode", "serviceDesc",
            "serviceStatus", "serviceRequestId", "date", "time", "userDeviceId", "QRCode", "dealerId", "dealerName", "userId",
            "inProgDate", "inProgTime", "closedDate", "closedTime", "inProgUser", "closedUser", "inProgRemark", "closedRemark"};

    private static final String[] SERVICE_REQUEST_COLUMNS = {"user_name", "mobile_number", "country_code", "service_desc",
            "service_status", "service_request_id", "date", "time", "user_device_id", "qr_code", "dealer_id", "dealer_name",
            "user_id", "in_prog_date", "in_prog_time", "closed_date", "closed_time", "in_prog_user", "closed_user",
            "in_prog_remark", "closed_remark"};

    /**
     * fields is positional in SERVICE_REQUEST_COLUMNS order and must hold at least 21 values; sync
     * is appended after them.
     */
    private static ContentValues serviceRequest(String[] fields, int sync) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < SERVICE_REQUEST_COLUMNS.length; i++) {
            values.put(SERVICE_REQUEST_COLUMNS[i], fields[i]);
        }
        values.put("sync", sync);
        return values;
    }

    public static boolean isServiceRequestAvailable(Context context, String serviceRequestId) {
        // True when at least one row has this request id.
        return count(context, "SELECT COUNT(*) FROM SERVICE_REQUEST WHERE service_request_id = ?", serviceRequestId) > 0;
    }

    public static void addServiceRequest(Context context, String userName, String mobileNumber, String countryCode,
                                         String serviceDesc, String serviceStatus, String serviceRequestId, String date,
                                         String time, String userDeviceId, String qrCode, String dealerId, String dealerName,
                                         String userId, String inProgDate, String inProgTime, String closedDate,
                                         String closedTime, String inProgUser, String closedUser, String inProgRemark,
                                         String closedRemark, int sync) {
        getDatabase(context).insert("SERVICE_REQUEST", null, serviceRequest(new String[]{userName, mobileNumber, countryCode,
                serviceDesc, serviceStatus, serviceRequestId, date, time, userDeviceId, qrCode, dealerId, dealerName, userId,
                inProgDate, inProgTime, closedDate, closedTime, inProgUser, closedUser, inProgRemark, closedRemark}, sync));
    }

    public static void addUpdateServiceRequest(Context context, String userName, String mobileNumber, String countryCode,
                                               String serviceDesc, String serviceStatus, String serviceRequestId, String date,
                                               String time, String userDeviceId, String qrCode, String dealerId, String dealerName,
                                               String userId, String inProgDate, String inProgTime, String closedDate,
                                               String closedTime, String inProgUser, String closedUser, String inProgRemark,
                                               String closedRemark, int sync) {
        // Update only: a request not yet stored is not inserted, and service_request_id is
        // rewritten with the same value it is matched by.
        getDatabase(context).update("SERVICE_REQUEST", serviceRequest(new String[]{userName, mobileNumber, countryCode,
                        serviceDesc, serviceStatus, serviceRequestId, date, time, userDeviceId, qrCode, dealerId, dealerName, userId,
                        inProgDate, inProgTime, closedDate, closedTime, inProgUser, closedUser, inProgRemark, closedRemark}, sync),
                "service_request_id = ?", new String[]{serviceRequestId});
    }

    /** The stored service requests, as the server's service request list. */
    public static String getServiceRequest(Context context, String userId) {
        // userId is not used; the column list is SERVICE_REQUEST_COLUMNS joined with ", ", so each
        // column pairs with the key at the same index.
        org.json.JSONArray requests = queryJson(context, "SELECT " + android.text.TextUtils.join(", ", SERVICE_REQUEST_COLUMNS)
                + " FROM SERVICE_REQUEST ORDER BY service_request_id", null, SERVICE_REQUEST_KEYS);
        return requests.length() == 0 ? localReply(404, "No service requests stored on this phone", null)
                : localReply(200, "Service requests", requests);
    }

    /**
     * Moves a stored service request to In-Progress (2) or Closed (3) with who did it, when and the
     * remark; sync 1 marks it for the sync to send. Returns a reply in the server's {code, message} form.
     */
    public static String updateServiceRequest(Context context, int statusId, int serviceRequestId, String date, String time,
                                              String userName, String remark, int sync) {
        // statusId 3 writes the closed_* columns and every other value the in_prog_* ones; for
        // example 2 sets in_prog_date, in_prog_time, in_prog_user and in_prog_remark.
        String step = statusId == 3 ? "closed" : "in_prog";
        ContentValues values = new ContentValues();
        values.put("service_status", String.valueOf(statusId));
        values.put(step + "_date", date);
        values.put(step + "_time", time);
        values.put(step + "_user", userName);
        values.put(step + "_remark", remark);
        values.put("sync", sync);
        int updated = getDatabase(context).update("SERVICE_REQUEST", values, "service_request_id = ?",
                new String[]{String.valueOf(serviceRequestId)});
        // No matching row gives 404, which tells the caller the request is not stored on the
        // phone.
        return updated == 0 ? localReply(404, "This service request is not stored on this phone", null)
                : localReply(200, "Service request updated", null);
    }

    // ---- sync: the rows changed offline (flag 1), which the Sync service sends to the server ----

    /**
     * The rows of a table whose flag column is 1, as maps keyed by column name, each with the stored
     * controller's "controller_share_user_id" ("0" unless shared with the user) and "controller_operation_mode".
     */
    public static ArrayList<HashMap<String, String>> getUnsynced(Context context, String table, String flag) {
        // Service requests name their controller in user_device_id, every other table in
        // controller_id.
        String controller = table.equals("SERVICE_REQUEST") ? "user_device_id" : "controller_id";
        // The table and flag names are spliced into the SQL, so each must be an existing table
        // with an id column and the given flag column. The subquery joins at most the lowest-id
        // CONTROLLER row per controller, so duplicates cannot repeat a row; the LEFT JOIN keeps
        // rows with no stored controller, giving share id "0" and a NULL operation mode.
        Cursor cursor = getDatabase(context).rawQuery("SELECT t.*, CASE WHEN c.own_device = 2 THEN c.share_user_id ELSE '0' END"
                + " AS controller_share_user_id, c.operation_mode AS controller_operation_mode FROM " + table + " t LEFT JOIN"
                + " CONTROLLER c ON c.id = (SELECT MIN(id) FROM CONTROLLER WHERE controller_id = t." + controller + ") WHERE t."
                + flag + " = 1 ORDER BY t.id", null);
        // Passing every column name as a key turns all of t's columns plus the two aliases into
        // map entries.
        return rows(cursor, cursor.getColumnNames());
    }

    /** Clears a row's flag once the server has its change (a controller's pending switch type with it). */
    public static void setSynced(Context context, String table, String flag, String id) {
        ContentValues values = new ContentValues();
        // Resets the same flag column getUnsynced selected on.
        values.put(flag, 0);
        if (table.equals("CONTROLLER")) {
            // A controller also loses its pending switch type, set by updateControllerOnOff, so it
            // is not sent twice.
            values.putNull("sync_type");
        }
        // The local row id picks the row, as returned under "id" by getUnsynced.
        getDatabase(context).update(table, values, "id = ?", new String[]{id});
    }
}

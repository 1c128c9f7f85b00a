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

    // ---- sub-users: the slots of the sub-user list and the controllers shared with each ----

    public static boolean checkSubUser(Context context, String userId, String subUserCode) {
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
        getDatabase(context).insert("SUB_USER", null, values);
    }

    public static void updateSubuser(Context context, String userId, String sharedUserId, String subUserCode,
                                     String userName, String mobileNumber) {
        ContentValues values = new ContentValues();
        values.put("shared_user_id", sharedUserId);
        values.put("user_name", userName);
        values.put("mobile_number", mobileNumber);
        getDatabase(context).update("SUB_USER", values, "user_id = ? AND sub_user_code = ?",
                new String[]{userId, subUserCode});
    }

    /**
     * The stored slots in the server's reply form: {code: 200, message, data: {subUserList: [{userName,
     * mobileNumber, subUserCode, sharedUserId}]}}, or code 404 with a message when none are stored.
     */
    public static String getSubUserList(Context context, String userId) {
        com.velrirel.drip.webservice.StartApplication keys = new com.velrirel.drip.webservice.StartApplication();
        Cursor cursor = getDatabase(context).rawQuery("SELECT user_name, mobile_number, sub_user_code, shared_user_id FROM SUB_USER"
                + " WHERE user_id = ? ORDER BY id", new String[]{userId});
        try {
            org.json.JSONArray subUsers = new org.json.JSONArray();
            while (cursor.moveToNext()) {
                subUsers.put(new org.json.JSONObject().put(keys.userName, cursor.getString(0))
                        .put(keys.mobileNumber, cursor.getString(1)).put(keys.subUserCode, cursor.getString(2))
                        .put(keys.sharedUserId, cursor.getString(3)));
            }
            if (subUsers.length() == 0) {
                return subUserReply(404, context.getString(com.velrirel.drip.R.string.no_sub_users), null);
            }
            return subUserReply(200, "", new org.json.JSONObject().put(keys.subUserList, subUsers));
        } catch (org.json.JSONException e) {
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
            if (controllers.length() == 0) {
                return subUserReply(404, context.getString(com.velrirel.drip.R.string.no_sub_user_controllers), null);
            }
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
        org.json.JSONObject envelope = new org.json.JSONObject().put(keys.code, code).put(keys.message, message);
        return (data == null ? envelope : envelope.put(keys.data, data)).toString();
    }

    // ---- programs, zones, zone sets, valve and node status, standalone, program names ----

    /** Stores a program's name, or renames it when the program is stored already. */
    public static boolean verifyInsertProgramName(Context context, String programName, String userId,
                                                  String controllerId, int programId, int syncFlag) {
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
        return getDatabase(context).update("PROGRAMS", values, "user_id = ? AND controller_id = ? AND program_id = ?",
                new String[]{userId, controllerId, String.valueOf(programId)}) > 0;
    }

    /** True when a program of the controller already has this name. */
    public static boolean checkProgramName(Context context, String programName, String userId, String controllerId) {
        Cursor cursor = getDatabase(context).rawQuery(
                "SELECT 1 FROM PROGRAMS WHERE user_id = ? AND controller_id = ? AND program_name = ?",
                new String[]{userId, controllerId, programName});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /** The local row id of a node, 0 when the node is not stored. */
    public static int isNodeAvailable(Context context, String userId, String nodeId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT id FROM NODES WHERE user_id = ? AND node_id = ?",
                new String[]{userId, nodeId});
        int id = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return id;
    }

    /** The number of zone rows of a node in a program, 0 when there is none. */
    public static int ifZoneExists(Context context, String userId, String controllerId, String programId, String nodeId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT COUNT(*) FROM USER_PROGRAM WHERE user_id = ? AND "
                + "controller_id = ? AND program_id = ? AND node_id = ?", new String[]{userId, controllerId, programId, nodeId});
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
        getDatabase(context).insert("USER_PROGRAM", null, values);
    }

    public static void updatePrograms(Context context, String userId, String controllerId, String programId,
                                      String nodeId, String zoneId, String zoneName, int node) {
        ContentValues values = new ContentValues();
        values.put("zone_id", zoneId);
        values.put("zone_name", zoneName);
        values.put("node", node);
        getDatabase(context).update("USER_PROGRAM", values, "user_id = ? AND controller_id = ? AND program_id = ? "
                + "AND node_id = ?", new String[]{userId, controllerId, programId, nodeId});
    }

    /** Deletes the node rows of a zone; the zone is given as "3" or "ZONE3". */
    public static void deleteUserProgram(Context context, String userId, String controllerId, String programId, String zone) {
        getDatabase(context).delete("USER_PROGRAM", "user_id = ? AND controller_id = ? AND program_id = ? AND zone_name = ?",
                new String[]{userId, controllerId, programId, zoneName(zone)});
    }

    private static String zoneName(String zone) {
        return zone.startsWith("ZONE") ? zone : "ZONE" + zone;
    }

    /** The stored programs with their zones, in the server's reply form {code, message, data}. */
    public static String getPrograms(Context context, String userId, String controllerId) {
        org.json.JSONArray programs = new org.json.JSONArray();
        try {
            Cursor cursor = getDatabase(context).rawQuery("SELECT program_id, program_name FROM PROGRAMS WHERE "
                    + "user_id = ? AND controller_id = ? ORDER BY program_id", new String[]{userId, controllerId});
            while (cursor.moveToNext()) {
                org.json.JSONArray zones = new org.json.JSONArray();
                Cursor zoneCursor = getDatabase(context).rawQuery("SELECT zone_id, zone_name, MIN(node_id) FROM USER_PROGRAM "
                        + "WHERE user_id = ? AND controller_id = ? AND program_id = ? GROUP BY zone_id, zone_name ORDER BY zone_name",
                        new String[]{userId, controllerId, cursor.getString(0)});
                while (zoneCursor.moveToNext()) {
                    zones.put(new org.json.JSONObject().put("zoneId", zoneCursor.getString(0))
                            .put("zoneName", zoneCursor.getString(1)).put("nodeId", zoneCursor.getString(2)));
                }
                zoneCursor.close();
                programs.put(new org.json.JSONObject().put("programId", cursor.getString(0))
                        .put("programName", cursor.getString(1)).put("zoneList", zones));
            }
            cursor.close();
            return reply(200, "Programs found", programs);
        } catch (org.json.JSONException e) {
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
            Cursor cursor = getDatabase(context).rawQuery("SELECT n.category_name, p.node_id, n.serial_no, n.qr_code, n.node_name "
                    + "FROM USER_PROGRAM p JOIN NODES n ON n.id = p.node WHERE p.user_id = ? AND p.controller_id = ? "
                    + "AND p.program_id = ? AND p.zone_name = ?", new String[]{userId, controllerId, programId, zoneName(zone)});
            while (cursor.moveToNext()) {
                if (!mapped.has(cursor.getString(0))) {
                    mapped.put(cursor.getString(0), new org.json.JSONArray().put(new org.json.JSONObject().put("nodeList", new org.json.JSONArray())));
                }
                mapped.getJSONArray(cursor.getString(0)).getJSONObject(0).getJSONArray("nodeList").put(new org.json.JSONObject()
                        .put("nodeId", cursor.getString(1)).put("serialNo", cursor.getString(2))
                        .put("QRCode", cursor.getString(3)).put("nodeName", cursor.getString(4)));
            }
            cursor.close();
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
        String where = "user_id = ? AND controller_id = ? AND reference_id = ? AND menu_setting_id = ?";
        String[] args = new String[]{userId, controllerId, referenceId, menuSettingId};
        if (getDatabase(context).update("SETTINGS", values, where, args) == 0) {
            values.put("user_id", userId);
            values.put("controller_id", controllerId);
            values.put("reference_id", referenceId);
            values.put("menu_setting_id", menuSettingId);
            getDatabase(context).insert("SETTINGS", null, values);
        }
        return reply(200, "Setting saved", null);
    }

    /** A stored setting in the server's reply form, data [entry]; code 404 when none is stored. */
    public static String getSetting(Context context, String userId, String controllerId, int referenceId, int menuSettingId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT send_data, received_data, sms_format FROM SETTINGS WHERE "
                + "user_id = ? AND controller_id = ? AND reference_id = ? AND menu_setting_id = ?",
                new String[]{userId, controllerId, String.valueOf(referenceId), String.valueOf(menuSettingId)});
        try {
            if (!cursor.moveToFirst()) {
                return reply(404, "No saved settings", null);
            }
            org.json.JSONObject setting = new org.json.JSONObject().put("referenceId", referenceId).put("menuSettingId", menuSettingId)
                    .put("menuItem", "").put("templateType", "").put("templateJson", "").put("programFlag", "")
                    .put("sendData", cursor.getString(0)).put("receivedData", cursor.getString(1))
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
        return reply(200, "Zone sets found", new org.json.JSONArray());
    }

    /** The standalone zones as last sent (setting 2/59), in the server's reply form {Name, zoneList}. */
    public static String getStandAlone(Context context, String userId, String controllerId, String programFlag) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT send_data FROM SETTINGS WHERE user_id = ? AND "
                + "controller_id = ? AND reference_id = '2' AND menu_setting_id = '59'", new String[]{userId, controllerId});
        try {
            if (!cursor.moveToFirst()) {
                return reply(404, "No saved zones", null);
            }
            org.json.JSONArray zones = new org.json.JSONObject(cursor.getString(0)).getJSONArray("zoneList");
            return reply(200, "Zones found", new org.json.JSONObject().put("Name", "PROGRAM " + programFlag).put("zoneList", zones));
        } catch (org.json.JSONException e) {
            return reply(500, e.getMessage(), null);
        } finally {
            cursor.close();
        }
    }

    private static String reply(int code, String message, Object data) {
        try {
            org.json.JSONObject reply = new org.json.JSONObject().put("code", code).put("message", message);
            return (data == null ? reply : reply.put("data", data)).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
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
        Cursor cursor = getDatabase(context).rawQuery("SELECT send_data FROM SETTINGS WHERE user_id = ? AND controller_id = ? "
                + "AND sms_format LIKE ? AND send_data LIKE ?", new String[]{userId, controllerId, "%\"C001\"%", "[%"});
        try {
            if (!cursor.moveToFirst()) {
                return reply(404, "No nodes stored", null);
            }
            return reply(200, "Nodes found", new org.json.JSONArray(cursor.getString(0)));
        } catch (org.json.JSONException e) {
            return reply(500, e.getMessage(), null);
        } finally {
            cursor.close();
        }
    }
}

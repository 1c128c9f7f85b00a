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

    // ---- my devices: controllers kept for the device lists, shared controllers, incoming SMS ----

    private static final String[] UNIT_KEYS = {"userDeviceId", "userId", "groupId", "simNumber", "deviceName",
            "deviceId", "status", "smsCount", "ctrlLatestMsg", "operationMode", "gprsMode", "dndStatus", "mobCctv",
            "wapIp", "wapPort", "wpsIp", "wpsPort", "ctrlStatusFlag", "motorStatus", "programNo", "userProgramName",
            "zoneNo", "ZoneRunTime", "zoneRemainingTime", "setFlow", "remFlow", "msgDesc", "shareUserId", "userName",
            "groupName", "subUserId"};
    private static final String UNIT_COLUMNS = "controller_id, user_id, group_id, sim_number, device_name, device_id, "
            + "status, sms_count, ctrl_latest_msg, operation_mode, gprs_mode, dnd_status, mob_cctv, wap_ip, wap_port, "
            + "wps_ip, wps_port, ctrl_status_flag, motor_status, program_no, user_program_name, zone_no, zone_run_time, "
            + "zone_remaining_time, set_flow, rem_flow, msg_desc, share_user_id, share_user_name, group_name, sub_user_id";

    /** The number of stored rows of this controller (0 = not stored). */
    public static int isControllerAvailable(Context context, String controllerId) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT COUNT(*) FROM CONTROLLER WHERE controller_id = ?",
                new String[]{controllerId});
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
        ContentValues values = controllerValues(controllerId, userId, ownDevice, simNumber, deviceName, deviceId, status,
                smsCount, ctrlLatestMsg, operationMode, gprsMode, mobCctv, wapIp, wapPort, wpsIp, wpsPort,
                ctrlStatusFlag, syncStatus, motorStatus, programNo, userProgramName, zoneNo, zoneRunTime,
                zoneRemainingTime, setFlow, remFlow, msgDesc);
        values.put("group_id", groupId);
        values.put("dnd_status", dndStatus);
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

    /** Records a motor switch; online false leaves the row to be synced (sync_status 1). */
    public static void updateControllerOnOff(Context context, String userId, String userDeviceId, String status,
                                             String type, boolean online) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("sync_status", online ? 0 : 1);
        getDatabase(context).update("CONTROLLER", values, "controller_id = ?", new String[]{userDeviceId});
    }

    /** The user's groups, in the server's reply form: data [{userGroupId, groupName}]. */
    public static String getMyControllerGroups(Context context, String userId) {
        Cursor cursor = getDatabase(context).rawQuery(
                "SELECT group_id AS userGroupId, group_name AS groupName FROM GROUPS WHERE user_id = ? ORDER BY group_id",
                new String[]{userId});
        return envelope(cursor, "No groups found");
    }

    /** The server id of the user's group with this name, 0 when there is none. */
    public static int getGroupId(Context context, String userId, String groupName) {
        Cursor cursor = getDatabase(context).rawQuery("SELECT group_id FROM GROUPS WHERE user_id = ? AND group_name = ?",
                new String[]{userId, groupName});
        int groupId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return groupId;
    }

    /** The user's own controllers of a group, in the server's reply form. */
    public static String getMyControllerDetails(Context context, String userId, String userGroupId) {
        return units(context, "user_id = ? AND group_id = ? AND own_device = 1", userId, userGroupId);
    }

    /** The user's controllers with this ownership (1 = own, 2 = shared), in the server's reply form. */
    public static String getMyAllControllerDetails(Context context, String userId, String ownDevice) {
        return units(context, "user_id = ? AND own_device = ?", userId, ownDevice);
    }

    /** The users who share controllers with userId: data [{userName, shareUserId}]. */
    public static String getShareUserList(Context context, String userId, String ownDevice) {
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
            columns.append(i == 0 ? "" : ", ").append(names[i]).append(" AS ").append(UNIT_KEYS[i]);
        }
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
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
                }
                data.put(row);
            }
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
        if (simNumber == null) {
            return rows;
        }
        Cursor cursor = getDatabase(context).rawQuery("SELECT motor_status FROM CONTROLLER WHERE sim_number = ?",
                new String[]{simNumber});
        while (cursor.moveToNext()) {
            String motorStatus = cursor.isNull(0) ? "NA" : cursor.getString(0);
            HashMap<String, String> row = new HashMap<String, String>();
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
        getDatabase(context).update("CONTROLLER", values, "sim_number = ?", new String[]{simNumber});
    }

    /** The stored controllers with this SIM: keys controllerId, userId. */
    public static ArrayList<HashMap<String, String>> getControllerId(Context context, String simNumber) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        Cursor cursor = getDatabase(context).rawQuery("SELECT controller_id, user_id FROM CONTROLLER WHERE sim_number = ?",
                new String[]{simNumber});
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("controllerId", cursor.getString(0));
            row.put("userId", cursor.getString(1));
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /** Stores a fault reported by a controller's SMS. */
    public static void addFaultSMS(Context context, String controllerId, String userId, String faultCode,
                                   String faultMessage, String isStatus, int syncStatus, String date, String time,
                                   String smsBody) {
        ContentValues values = new ContentValues();
        values.put("controller_id", controllerId);
        values.put("user_id", userId);
        values.put("fault_code", faultCode);
        values.put("fault_message", faultMessage);
        values.put("is_status", isStatus);
        values.put("sync_status", syncStatus);
        values.put("fault_date", date);
        values.put("fault_time", time);
        values.put("sms_body", smsBody);
        getDatabase(context).insert("FAULT_SMS", null, values);
    }
}

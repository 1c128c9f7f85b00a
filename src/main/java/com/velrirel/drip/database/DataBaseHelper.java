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

    // ---- controllers: stock categories and devices, customers' controllers, service requests ----

    /** A reply in the server's form {code, message, data} for the offline paths (data left out when null). */
    private static String localReply(int code, String message, Object data) {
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

    /** The rows of a query as JSON objects, keyed by the given names in the order of the selected columns. */
    private static org.json.JSONArray queryJson(Context context, String sql, String[] args, String... keys) {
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

    private static int count(Context context, String sql, String... args) {
        Cursor cursor = getDatabase(context).rawQuery(sql, args);
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    public static int isCategoryAvailable(Context context, String categoryId) {
        return count(context, "SELECT COUNT(*) FROM CATEGORY WHERE category_id = ?", categoryId);
    }

    public static void addCategory(Context context, String userId, String categoryId, String categoryName) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("category_id", categoryId);
        values.put("category_name", categoryName);
        getDatabase(context).insert("CATEGORY", null, values);
    }

    public static void updateCategory(Context context, String userId, String categoryId, String categoryName) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("category_name", categoryName);
        getDatabase(context).update("CATEGORY", values, "category_id = ?", new String[]{categoryId});
    }

    /** The device categories, as the server's category list. */
    public static String getCategoryList(Context context, String userId) {
        org.json.JSONArray categories = queryJson(context, "SELECT category_id, category_name FROM CATEGORY ORDER BY category_id",
                null, "categoryId", "categoryName");
        return categories.length() == 0 ? localReply(404, "No device categories stored on this phone", null)
                : localReply(200, "Categories", categories);
    }

    /** The number of the user's stored stock devices of the category (0 = none). */
    public static int isSellingDeviceAvailable(Context context, String categoryId, String userId) {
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
        getDatabase(context).insert("SELLING_DEVICE", null, sellingDevice(userId, categoryId, productId, modelId, deviceId, modelName));
    }

    /** Updates the stored stock device with this product id, or stores it when there is none yet. */
    public static void updateCategoryDevices(Context context, String userId, String categoryId, String productId, String modelId,
                                             String deviceId, String modelName) {
        ContentValues values = sellingDevice(userId, categoryId, productId, modelId, deviceId, modelName);
        if (getDatabase(context).update("SELLING_DEVICE", values, "user_id = ? AND product_id = ?",
                new String[]{userId, productId}) == 0) {
            getDatabase(context).insert("SELLING_DEVICE", null, values);
        }
    }

    /** The user's stored stock devices of a category, as the server's list of selling units. */
    public static String getCategorySellingDevices(Context context, String userId, String categoryId, String categoryName) {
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
        getDatabase(context).update("SELLING_DEVICE", values, "user_id = ? AND device_id = ?", new String[]{userId, deviceId});
    }

    /** One stored stock device by its device id, as the server's device details. */
    public static String getSellingDevices(Context context, String userId, String deviceId) {
        org.json.JSONArray devices = queryJson(context, "SELECT model_id, category_id, date_manufacture FROM SELLING_DEVICE"
                + " WHERE user_id = ? AND device_id = ?", new String[]{userId, deviceId}, "modelId", "categoryId", "dateManufacture");
        try {
            return devices.length() == 0 ? localReply(404, "This device is not stored on this phone", null)
                    : localReply(200, "Device details", devices.getJSONObject(0));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int isControllerAvailable(Context context, String userDeviceId) {
        return count(context, "SELECT COUNT(*) FROM CONTROLLER WHERE user_device_id = ?", userDeviceId);
    }

    private static ContentValues customerController(String userId, String subUserId, String groupId, int ownDevice,
                                                    String simNumber, String deviceName, String deviceId, String status,
                                                    String customerId, String customerName, String customerNumber,
                                                    String groupName, String mobCctv, String gprsMode, String wapIp,
                                                    String wapPort, String wpsIp, String wpsPort, String ctrlStatusFlag,
                                                    String operationMode) {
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
        values.put("user_device_id", userDeviceId);
        getDatabase(context).insert("CONTROLLER", null, values);
    }

    public static void updateCustomerController(Context context, String userDeviceId, String userId, String subUserId, String groupId,
                                                int ownDevice, String simNumber, String deviceName, String deviceId, String status,
                                                String customerId, String customerName, String customerNumber, String groupName,
                                                String mobCctv, String gprsMode, String wapIp, String wapPort, String wpsIp,
                                                String wpsPort, String ctrlStatusFlag, String operationMode) {
        getDatabase(context).update("CONTROLLER", customerController(userId, subUserId, groupId, ownDevice, simNumber, deviceName,
                deviceId, status, customerId, customerName, customerNumber, groupName, mobCctv, gprsMode, wapIp, wapPort,
                wpsIp, wpsPort, ctrlStatusFlag, operationMode), "user_device_id = ?", new String[]{userDeviceId});
    }

    /** The customers of the stored controllers of this kind (ownDevice), as the server's customer list. */
    public static String getCustomerController(Context context, String ownDevice) {
        org.json.JSONArray customers = queryJson(context, "SELECT DISTINCT customer_id, customer_name, customer_number"
                        + " FROM CONTROLLER WHERE own_device = ? ORDER BY customer_name", new String[]{ownDevice},
                "userId", "userName", "mobileNumber");
        return customers.length() == 0 ? localReply(404, "No customer devices stored on this phone", null)
                : localReply(200, "Customers", customers);
    }

    /** A customer's stored controllers, as the server's list of the customer's devices. */
    public static String getCustomerControllerDetails(Context context, String customerId) {
        org.json.JSONArray controllers = queryJson(context, "SELECT user_device_id, device_name, device_id, group_id, status,"
                        + " sim_number, operation_mode, group_name, mob_cctv, gprs_mode, dnd_status, sub_user_id, ctrl_status_flag,"
                        + " wap_ip, wap_port, wps_ip, wps_port FROM CONTROLLER WHERE customer_id = ? ORDER BY user_device_id",
                new String[]{customerId}, "userDeviceId", "deviceName", "deviceId", "groupId", "status", "simNumber",
                "operationMode", "groupName", "mobCctv", "gprsMode", "dndStatus", "subUserId", "ctrlStatusFlag",
                "wapIp", "wapPort", "wpsIp", "wpsPort");
        return controllers.length() == 0 ? localReply(404, "No devices of this customer stored on this phone", null)
                : localReply(200, "Customer devices", controllers);
    }

    /**
     * Stores a controller's motor state. Offline (isOnline false) the action is kept as pending,
     * for the sync to send when the network is back.
     */
    public static void updateControllerOnOff(Context context, String userId, String userDeviceId, String status, String action,
                                             boolean isOnline) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("pending_action", isOnline ? "" : action);
        getDatabase(context).update("CONTROLLER", values, "user_device_id = ?", new String[]{userDeviceId});
    }

    /** The controller (a customer's, with a service request) as the service request list names it. */
    private static ContentValues requestController(String userId, String qrCode, int ownDevice, String dealerId,
                                                   String dealerName, String customerId, String customerName,
                                                   String customerNumber) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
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
        values.put("user_device_id", userDeviceId);
        getDatabase(context).insert("CONTROLLER", null, values);
    }

    public static void updateServiceRequestController(Context context, String userDeviceId, String userId, String qrCode,
                                                      int ownDevice, String dealerId, String dealerName, String customerId,
                                                      String customerName, String customerNumber) {
        getDatabase(context).update("CONTROLLER", requestController(userId, qrCode, ownDevice, dealerId, dealerName, customerId,
                customerName, customerNumber), "user_device_id = ?", new String[]{userDeviceId});
    }

    /** A service request raised without a network connection; sync 1 marks it for the sync to send. */
    public static void addCreateRequest(Context context, String userId, String userDeviceId, String dealerId, String serviceDesc,
                                        int sync) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("user_device_id", userDeviceId);
        values.put("dealer_id", dealerId);
        values.put("service_desc", serviceDesc);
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
        if (getDatabase(context).update("CONTROLLER", values, "user_device_id = ?", new String[]{userDeviceId}) == 0) {
            values.put("user_device_id", userDeviceId);
            getDatabase(context).insert("CONTROLLER", null, values);
        }
    }

    /**
     * Stores a changed mode of a controller: column "OPERATION_MODE", "GPRS_MODE" or "APP_SMS_MODE".
     * Offline (isOnline false) the change is kept as pending, for the sync to send.
     */
    public static void updateControllerWps(Context context, String userId, String userDeviceId, String value, String column,
                                           Boolean isOnline) {
        ContentValues values = new ContentValues();
        values.put(column.toLowerCase(java.util.Locale.US), value);
        values.put("pending_action", isOnline ? "" : column);
        getDatabase(context).update("CONTROLLER", values, "user_device_id = ?", new String[]{userDeviceId});
    }

    /** A stored controller's details, as the server's controller details with the owner's groups. */
    public static String getMyViewControllerDetails(Context context, String userDeviceId) {
        org.json.JSONArray controllers = queryJson(context, "SELECT sim_number, device_name, mobile_country_code, dealer_id,"
                        + " manual_status, dnd_status, service_dealer_name, service_dealer_mobile_number, device_id, product_desc,"
                        + " date_of_manufacture, model_name, product_id, category_name, operation_mode, group_name, dealer_id,"
                        + " group_id, user_device_id, user_id, gprs_mode, cctv_status_flag, mob_cctv, wap_ip, wap_port, wps_ip,"
                        + " wps_port, app_sms_mode, customer_name, customer_number FROM CONTROLLER WHERE user_device_id = ?",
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
        return getDatabase(context).delete("CONTROLLER", "user_device_id = ?", new String[]{controllerId}) > 0;
    }

    private static final String[] SERVICE_REQUEST_KEYS = {"userName", "mobileNumber", "countryCode", "serviceDesc",
            "serviceStatus", "serviceRequestId", "date", "time", "userDeviceId", "QRCode", "dealerId", "dealerName", "userId",
            "inProgDate", "inProgTime", "closedDate", "closedTime", "inProgUser", "closedUser", "inProgRemark", "closedRemark"};

    private static final String[] SERVICE_REQUEST_COLUMNS = {"user_name", "mobile_number", "country_code", "service_desc",
            "service_status", "service_request_id", "date", "time", "user_device_id", "qr_code", "dealer_id", "dealer_name",
            "user_id", "in_prog_date", "in_prog_time", "closed_date", "closed_time", "in_prog_user", "closed_user",
            "in_prog_remark", "closed_remark"};

    private static ContentValues serviceRequest(String[] fields, int sync) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < SERVICE_REQUEST_COLUMNS.length; i++) {
            values.put(SERVICE_REQUEST_COLUMNS[i], fields[i]);
        }
        values.put("sync", sync);
        return values;
    }

    public static boolean isServiceRequestAvailable(Context context, String serviceRequestId) {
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
        getDatabase(context).update("SERVICE_REQUEST", serviceRequest(new String[]{userName, mobileNumber, countryCode,
                        serviceDesc, serviceStatus, serviceRequestId, date, time, userDeviceId, qrCode, dealerId, dealerName, userId,
                        inProgDate, inProgTime, closedDate, closedTime, inProgUser, closedUser, inProgRemark, closedRemark}, sync),
                "service_request_id = ?", new String[]{serviceRequestId});
    }

    /** The stored service requests, as the server's service request list. */
    public static String getServiceRequest(Context context, String userId) {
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
        return updated == 0 ? localReply(404, "This service request is not stored on this phone", null)
                : localReply(200, "Service request updated", null);
    }
}

/*
 * Builds each server request as a path under VelrirelApi.BASE_URL plus an optional JSON body whose
 * keys are StartApplication fields, and passes every request through send. send runs the call
 * synchronously on the caller's thread with one shared OkHttpClient. It turns non-JSON replies and
 * I/O errors into an envelope through failure, then posts the text to the registered callback on
 * the main looper. A callback must be registered before the first call, and calls must come from a
 * background thread, since Android refuses network I/O on the main thread. Flat string bodies come
 * from json; bodies holding arrays come from commonIdBody, zoneBody, menuIds or are built inline.
 */
package com.velrirel.drip.webservice;

import android.os.Handler;
import android.os.Looper;

import com.velrirel.drip.mservice.VelrirelApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls the server. Each method is called from a background thread, runs its request there and
 * hands the reply envelope {code, message, data} to the registered callback on the main thread,
 * once, also when the server cannot be reached.
 */
public class ServiceConnector {

    /**
     * This is the content type of every body built here; Sync also uses it for the notification
     * body.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The client is static, so all connectors share one connection pool. A connect taking over 30
     * s or a read taking over 60 s fails with an IOException, which send reports as code 502.
     */
    private static final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * The handler is bound to the main looper, so replies reach the callback on the main thread
     * whatever thread ran the request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Supplies the JSON key names used in every body and in the envelope that failure builds.
     */
    private final StartApplication mStartApplication = new StartApplication();
    /**
     * A connector has one callback. It must be set before any request, since every reply is handed
     * to it.
     */
    private ServiceCallBack mServiceCallBack;

    public interface ServiceCallBack {
        /**
         * Receives either the server's body, which starts with "{", or an envelope made by
         * failure.
         */
        void callbackReturn(String response);
    }

    /**
     * Replaces any earlier callback. A reply already posted reads the field only when it runs, so
     * it goes to the callback set last.
     */
    public void registerCallback(ServiceCallBack serviceCallBack) {
        this.mServiceCallBack = serviceCallBack;
    }

    /**
     * The push token goes under the deviceToken key and the device id under macAddress.
     */
    public void signinAccount(String countryCode, String mobileNumber, String password, String language, String gcmToken, String deviceId) {
        send("POST", "user/signin", json(mStartApplication.mobileCountryCode, countryCode, mStartApplication.mobileNumber, mobileNumber,
                mStartApplication.password, password, mStartApplication.language, language,
                mStartApplication.deviceToken, gcmToken, mStartApplication.macAddress, deviceId));
    }

    /**
     * flag is sent under the status key.
     */
    public void logOutAccount(String userId, String deviceId, String gcmId, String flag) {
        send("POST", "user/" + userId + "/signout", json(mStartApplication.macAddress, deviceId,
                mStartApplication.deviceToken, gcmId, mStartApplication.status, flag));
    }

    /**
     * This is the same request as myDeviceWithGroupList.
     */
    public void getGroupvalues(String userId) {
        get("user/" + userId + "/cluster");
    }

    public void addGroupvalues(String groupName, String userId) {
        // Creates a group; only its name is sent.
        send("POST", "user/" + userId + "/cluster", json(mStartApplication.groupName, groupName));
    }

    public void updateGroupvalues(String groupName, String groupId, String userId) {
        // Renames the group groupId.
        send("PUT", "user/" + userId + "/cluster/" + groupId, json(mStartApplication.groupName, groupName));
    }

    public void deleteGroupvalues(String groupId, String userId) {
        // Sends no body; OkHttp allows a DELETE without one.
        send("DELETE", "user/" + userId + "/cluster/" + groupId, null);
    }

    /** A JSON body from key, value pairs. */
    private RequestBody json(String... keyValues) {
        // Turns alternating keys and values into one object; for example, json("a", "1", "b", "2")
        // gives {"a":"1","b":"2"}. The count must be even, since an odd last key has no value at i
        // + 1. A null value leaves its key out, because org.json removes the mapping on a null
        // put.
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                body.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // Only a null key makes put fail here, and the caller then gets an unchecked
            // exception.
            throw new IllegalArgumentException(e);
        }
        return RequestBody.create(JSON, body.toString());
    }

    /**
     * GET is sent with no body, because OkHttp refuses a body on GET.
     */
    private void get(String path) {
        send("GET", path, null);
    }

    /**
     * Blocks until the reply is read or the call fails, then posts one result to the callback;
     * nothing is returned to the caller.
     */
    private void send(String method, String path, RequestBody body) {
        // Path values are joined in as given, without URL encoding.
        Request request = new Request.Builder().url(VelrirelApi.BASE_URL + path).method(method, body).build();
        String result;
        // try-with-resources closes the response and releases its connection, even if reading the
        // body throws.
        try (Response response = mClient.newCall(request).execute()) {
            result = response.body().string();
            // Any body that does not start with "{" after trimming, such as an HTML error page, an
            // empty body or a JSON array, is replaced by an envelope of the HTTP status and
            // reason. A 404 page becomes code 404, and an HTTP 200 with such a body becomes code
            // 200.
            if (!result.trim().startsWith("{")) {
                result = failure(response.code(), response.message());
            }
        } catch (IOException e) {
            // A lost connection, a timeout and an unreadable body all end up here and are reported
            // as code 502 with the exception's text.
            result = failure(502, e.getMessage());
        }
        // result is assigned on several paths, so the inner Runnable cannot capture it directly,
        // but it can capture this final copy.
        final String reply = result;
        // The callback is posted rather than called, so it runs on the main thread after whatever
        // that thread is doing now.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mServiceCallBack.callbackReturn(reply);
            }
        });
    }

    /**
     * Builds the same code and message shape the server uses, so callers parse both alike; a null
     * message becomes an empty string.
     */
    private String failure(int code, String message) {
        JSONObject envelope = new JSONObject();
        try {
            envelope.put(mStartApplication.code, code);
            envelope.put(mStartApplication.message, message == null ? "" : message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return envelope.toString();
    }

    // dealers: calls and chat
    public void getDealerCallList(String userId) {
        get("user/" + userId + "/dealer");
    }

    /**
     * Calls the chat path without a partner id; getChatMessage adds the partner.
     */
    public void getDealerList(String userId) {
        get("user/" + userId + "/chat");
    }

    public void getChatMessage(String userId, String partnerId) {
        get("user/" + userId + "/chat/" + partnerId);
    }

    /**
     * The message and both display names go in the body; the partner id goes in the path.
     */
    public void sendDealerChatList(String userId, String partnerId, String message, String senderName, String receiverName) {
        send("POST", "user/" + userId + "/chat/" + partnerId, json(mStartApplication.message, message,
                mStartApplication.senderName, senderName, mStartApplication.receiverName, receiverName));
    }

    // ---- sub-users ----

    public void subUserList(String userId) {
        get("user/" + userId + "/subuser");
    }

    /** Finds the registered user with this mobile number, to be made a sub-user. */
    public void subUserDetails(String mobileNumber) {
        get("subuser/trace/" + mobileNumber);
    }

    /** The user's controllers that can be shared with a sub-user. */
    public void getControllerList(String userId) {
        get("user/" + userId + "/subuser-controller");
    }

    /**
     * The caller builds the whole body, and no id appears in the path.
     */
    public void addSubUser(RequestBody body) {
        send("POST", "subuser", body);
    }

    public void getSubUserDetails(String userId, String subUserCode) {
        get("user/" + userId + "/subuser/" + subUserCode);
    }

    /**
     * Works like addSubUser, but sends a PUT to the same path.
     */
    public void updateSubUser(RequestBody body) {
        send("PUT", "subuser", body);
    }

    /**
     * This DELETE carries a body, which the caller builds.
     */
    public void deleteSubUser(String userId, String shareUserId, RequestBody body) {
        send("DELETE", "user/" + userId + "/subuser/" + shareUserId, body);
    }

    // notification subscriptions
    public void getNotificationSettings(String userId, String shareUserId, String controllerId) {
        get("user/" + userId + "/shareuser/" + shareUserId + "/controller/" + controllerId + "/notification");
    }

    /**
     * Sync builds this body from a stored row: a msgCodeList array of objects holding msgCode and
     * checkStatus.
     */
    public void updateNotificationSettings(String userId, String shareUserId, String controllerId, RequestBody body) {
        send("PUT", "user/" + userId + "/shareuser/" + shareUserId + "/controller/" + controllerId + "/notification", body);
    }

    // ---- accounts and profile ----

    /** Registers a new account; the body carries the registration (StartApplication keys). */
    public void createAccount(RequestBody body) {
        send("POST", "user", body);
    }

    /** Asks the server to send a new password to the registered mobile number. */
    public void forgotPassword(String mobileNumber) {
        send("POST", "user/password/reset", json(mStartApplication.mobileNumber, mobileNumber));
    }

    /** Saves the user's changed registration; the body carries it (StartApplication keys). */
    public void updateProfile(String userId, RequestBody body) {
        send("PUT", "user/" + userId + "/profile", body);
    }

    // ---- nodes (new nodes, a controller's nodes, common ID settings) ----

    public void addNodeDeviceTrace(String traceCode) {
        get("product/" + traceCode);
    }

    /**
     * The country code goes under the countryCode key here, while addUnit, simVerication and
     * updateViewController send theirs under mobileCountryCode.
     */
    public void addNode(String userId, String productId, String dealerId, String nodeName, String countryCode,
                        String simNumber, String groupId) {
        send("POST", "user/" + userId + "/node", json(mStartApplication.productId, productId,
                mStartApplication.dealerId, dealerId, mStartApplication.nodeName, nodeName,
                mStartApplication.countryCode, countryCode, mStartApplication.simNumber, simNumber,
                mStartApplication.groupId, groupId));
    }

    public void getNewNodes(String userId) {
        get("user/" + userId + "/node");
    }

    /**
     * Reads one of the user's nodes by id; getSingleNodeDetails reads a node under a controller.
     */
    public void getNodeDetails(String userId, String nodeId) {
        get("user/" + userId + "/node/" + nodeId);
    }

    /**
     * Only the name can be changed.
     */
    public void updateNode(String userId, String nodeId, String nodeName) {
        send("PUT", "user/" + userId + "/node/" + nodeId, json(mStartApplication.nodeName, nodeName));
    }

    public void deleteNode(String userId, String nodeId) {
        // Sends no body, as in deleteGroupvalues.
        send("DELETE", "user/" + userId + "/node/" + nodeId, null);
    }

    public void getNodeList(String userId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/node");
    }

    public void getSingleNodeDetails(String userId, String controllerId, String nodeId) {
        get("user/" + userId + "/controller/" + controllerId + "/node/" + nodeId);
    }

    /**
     * Renames a node under the controller, as updateNode does for the user's own node list.
     */
    public void updateMappedNode(String userId, String controllerId, String nodeId, String nodeName) {
        send("PUT", "user/" + userId + "/controller/" + controllerId + "/node/" + nodeId,
                json(mStartApplication.nodeName, nodeName));
    }

    /** Unmaps the node; the server sends the controller the IDSET text. */
    public void unMappedNode(String userId, String controllerId, String nodeId, String smsBody) {
        // Posts to the node's unmap path, with only the text in the body.
        send("POST", "user/" + userId + "/controller/" + controllerId + "/node/" + nodeId + "/unmap",
                json(mStartApplication.sms, smsBody));
    }

    /** The server sends the controller a status request (smsCode). */
    public void viewStatus(String userId, String shareUserId, String controllerId, String smsCode) {
        // shareUserId and the request go in the body; status and resend differ only in the last
        // part of the path.
        send("POST", "user/" + userId + "/controller/" + controllerId + "/status",
                json(mStartApplication.shareUserId, shareUserId, mStartApplication.sms, smsCode));
    }

    /** The server sends the controller a mapped node's ID-set command again. */
    public void viewResendStatus(String userId, String shareUserId, String controllerId, String smsCode) {
        send("POST", "user/" + userId + "/controller/" + controllerId + "/resend",
                json(mStartApplication.shareUserId, shareUserId, mStartApplication.sms, smsCode));
    }

    /**
     * Unlike getFinalSettings and getZones, this uses the StartApplication key as the query
     * parameter name rather than the literal shareUserId.
     */
    public void getCommonSetting(String userId, String shareUserId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/commonid?" + mStartApplication.shareUserId + "=" + shareUserId);
    }

    /**
     * The body is the same as in putCommonSetting and is POSTed to the reset path; nodeIds goes
     * under the nodeList key.
     */
    public void resetCommonSetting(String userId, String shareUserId, String controllerId, org.json.JSONArray nodeIds, String smsText) {
        send("POST", "user/" + userId + "/controller/" + controllerId + "/commonid/reset",
                commonIdBody(shareUserId, nodeIds, smsText));
    }

    /**
     * A PUT that sends the node order under nodeList.
     */
    public void putCommonSetting(String userId, String shareUserId, String controllerId, org.json.JSONArray nodeOrder, String smsText) {
        send("PUT", "user/" + userId + "/controller/" + controllerId + "/commonid",
                commonIdBody(shareUserId, nodeOrder, smsText));
    }

    /**
     * Builds {shareUserId, nodeList, sms}, with the array nested as JSON, not as a string.
     */
    private RequestBody commonIdBody(String shareUserId, org.json.JSONArray nodeList, String smsText) {
        JSONObject body = new JSONObject();
        try {
            body.put(mStartApplication.shareUserId, shareUserId).put(mStartApplication.nodeList, nodeList)
                    .put(mStartApplication.sms, smsText);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return RequestBody.create(JSON, body.toString());
    }

    // ---- programs, zones, zone sets, valve and node status, standalone, program names ----

    public void getProgramList(String userId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/program");
    }

    /**
     * Reads the nodes of one program.
     */
    public void getProgramNodes(String userId, String controllerId, String programId) {
        get("user/" + userId + "/controller/" + controllerId + "/program/" + programId + "/node");
    }

    /**
     * POSTs a new zone of the program; the zone number appears in the body only.
     */
    public void addZoneNodes(String userId, String controllerId, String programId, String zoneNumber,
                             java.util.ArrayList<String> valves, java.util.ArrayList<String> level, java.util.ArrayList<String> moisture,
                             String smsValve, String smsLM) {
        send("POST", "user/" + userId + "/controller/" + controllerId + "/program/" + programId + "/zone",
                zoneBody(zoneNumber, valves, level, moisture, smsValve, smsLM));
    }

    /**
     * Reads one zone by its number.
     */
    public void getZoneDetails(String userId, String controllerId, String programId, String zoneNumber) {
        get("user/" + userId + "/controller/" + controllerId + "/program/" + programId + "/zone/" + zoneNumber);
    }

    public void updateZoneNodes(String userId, String controllerId, String programId, String zoneNumber,
                                java.util.ArrayList<String> valves, java.util.ArrayList<String> level, java.util.ArrayList<String> moisture,
                                String smsValve, String smsLM) {
        // A PUT to the zone's own path; the zone number appears in both the path and the body.
        send("PUT", "user/" + userId + "/controller/" + controllerId + "/program/" + programId + "/zone/" + zoneNumber,
                zoneBody(zoneNumber, valves, level, moisture, smsValve, smsLM));
    }

    public void resetZoneNodes(String userId, String controllerId, String programId, String zoneNumber,
                               String smsValve, String smsLM) {
        // Sends no node lists, and the two commands are joined with a comma, so "A" and "B" give
        // "A,B".
        send("POST", "user/" + userId + "/controller/" + controllerId + "/program/" + programId + "/zone/"
                + zoneNumber + "/reset", json(mStartApplication.sms, smsValve + "," + smsLM));
    }

    /**
     * Both ids are ints joined into the path; shareUserId goes in the query.
     */
    public void getFinalSettings(String userId, String shareUserId, String controllerId, int referenceId, int menuSettingId) {
        get("user/" + userId + "/controller/" + controllerId + "/setting/" + referenceId + "/" + menuSettingId
                + "?shareUserId=" + shareUserId);
    }

    public void updateSetting(String userId, String shareUserId, String controllerId, String referenceId,
                              String menuSettingId, String sendData, String receivedData, String operationMode,
                              String smsText) {
        // Sync calls this with an empty sms text for rows saved offline.
        send("PUT", "user/" + userId + "/controller/" + controllerId + "/setting/" + referenceId + "/" + menuSettingId,
                json(mStartApplication.shareUserId, shareUserId, mStartApplication.sendData, sendData,
                        mStartApplication.receivedData, receivedData, mStartApplication.operationMode, operationMode,
                        mStartApplication.sms, smsText));
    }

    /**
     * Reads the zone sets of one program, for the share user given in the query.
     */
    public void getZoneSets(String userId, String shareUserId, String controllerId, String programId) {
        get("user/" + userId + "/controller/" + controllerId + "/program/" + programId + "/zoneset?shareUserId="
                + shareUserId);
    }

    /**
     * Reads the node status of all the controller's nodes; getValveList reads the zone status of
     * one program.
     */
    public void getNodesList(String userId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/nodestatus");
    }

    public void getValveList(String userId, String controllerId, String programId) {
        get("user/" + userId + "/controller/" + controllerId + "/program/" + programId + "/zonestatus");
    }

    /**
     * Reads the standalone path, with the share user as a query parameter.
     */
    public void getZones(String userId, String shareUserId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/standalone?shareUserId=" + shareUserId);
    }

    public void getProgramNameList(String userId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/programname");
    }

    public void updateProgramName(String userId, String programId, String programName, String controllerId) {
        // Only the name goes in the body; Sync also resends renames saved offline through this.
        send("PUT", "user/" + userId + "/controller/" + controllerId + "/programname/" + programId,
                json(mStartApplication.programName, programName));
    }

    /** The body of a zone: its number, the node ids per category and the two controller commands. */
    private RequestBody zoneBody(String zoneNumber, java.util.ArrayList<String> valves, java.util.ArrayList<String> level,
                                 java.util.ArrayList<String> moisture, String smsValve, String smsLM) {
        // The three lists become JSON arrays of strings, and the two commands are joined as
        // "smsValve,smsLM" under sms, as in resetZoneNodes.
        JSONObject body = new JSONObject();
        try {
            body.put(mStartApplication.zoneNumber, zoneNumber);
            body.put(mStartApplication.Valves, new org.json.JSONArray(valves));
            body.put(mStartApplication.LevelSensors, new org.json.JSONArray(level));
            body.put(mStartApplication.MoistureSensors, new org.json.JSONArray(moisture));
            body.put(mStartApplication.sms, smsValve + "," + smsLM);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return RequestBody.create(JSON, body.toString());
    }

    // ---- settings menus: the controller's settings tree and hiding its entries ----

    /** The entries of one settings menu (0 = the root menu). */
    public void getMenuForSettings(String userId, String shareUserId, String controllerId, int menuId) {
        get("user/" + userId + "/controller/" + controllerId + "/settingmenu/" + menuId + "?shareUserId=" + shareUserId);
    }

    /** Hides the given entries of the menu referenceId. */
    public void menuHide(String userId, String shareUserId, String controllerId, int referenceId,
                         java.util.ArrayList<com.velrirel.drip.model.ControllerSettingsMenu> menus) {
        // Hide and unhide send the same body and differ only in the last part of the path.
        send("PUT", "user/" + userId + "/controller/" + controllerId + "/settingmenu/" + referenceId + "/hide",
                menuIds(shareUserId, menus));
    }

    /** Shows the given hidden entries of the menu referenceId again. */
    public void menuUnHide(String userId, String shareUserId, String controllerId, int referenceId,
                           java.util.ArrayList<com.velrirel.drip.model.ControllerSettingsMenu> menus) {
        send("PUT", "user/" + userId + "/controller/" + controllerId + "/settingmenu/" + referenceId + "/unhide",
                menuIds(shareUserId, menus));
    }

    /**
     * Collects getmMainSettingsId of each entry, in list order, into one array; an empty list
     * sends an empty array.
     */
    private RequestBody menuIds(String shareUserId, java.util.ArrayList<com.velrirel.drip.model.ControllerSettingsMenu> menus) {
        org.json.JSONArray ids = new org.json.JSONArray();
        for (com.velrirel.drip.model.ControllerSettingsMenu menu : menus) {
            ids.put(menu.getmMainSettingsId());
        }
        JSONObject body = new JSONObject();
        try {
            body.put(mStartApplication.shareUserId, shareUserId);
            body.put(mStartApplication.menuSettingId, ids);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return RequestBody.create(JSON, body.toString());
    }

    // ---- my devices: device lists with and without group, shared devices, motor on/off ----

    public void myDeviceWithGroupList(String userId) {
        get("user/" + userId + "/cluster");
    }

    /**
     * Reads the controllers in one group; myDeviceWithOutGroupList reads the user's controllers
     * with no group in the path.
     */
    public void myDeviceWithGroupItemList(String userId, String userGroupId) {
        get("user/" + userId + "/cluster/" + userGroupId + "/controller");
    }

    public void myDeviceWithOutGroupList(String userId) {
        get("user/" + userId + "/controller");
    }

    /** Switches a controller's motor: status "1" on / "0" off, smsBody the command sent to it. */
    public void getOnOffStatus(String userId, String userDeviceId, String status, String subUserId, String smsBody) {
        // A PUT whose command goes under the smsBody key, while the other command-carrying calls
        // here use sms. Sync resends offline motor switches through it.
        send("PUT", "user/" + userId + "/subuser/" + subUserId + "/controller/" + userDeviceId + "/status",
                json(mStartApplication.status, status, mStartApplication.smsBody, smsBody));
    }

    /**
     * Lists the users the controllers are shared with; getCustomerSharedListItem then reads one
     * such user's controllers.
     */
    public void getCustomerSharedList(String userId) {
        get("user/" + userId + "/share");
    }

    public void getCustomerSharedListItem(String userId, String shareUserId) {
        get("user/" + userId + "/share/" + shareUserId + "/controller");
    }

    // ---- settings screens (FinalScreen's template screens) ----

    /** The controller's nodes with their calibration values, for the node calibration screen. */
    public void getNodes(String userId, String shareUserId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/calibration?" + mStartApplication.shareUserId + "=" + shareUserId);
    }

    // ---- controllers: add, register, sell, customers' devices, service requests, live status ----

    public void addUnitDeviceTrace(String deviceId) {
        get("device/" + deviceId + "/trace");
    }

    /**
     * Sends the product, dealer and SIM fields that addUnit also sends, without the name, group or
     * code.
     */
    public void simVerication(String userId, String productId, String dealerId, String countryCode, String simNumber) {
        send("POST", "user/" + userId + "/simverification", json(mStartApplication.productId, productId,
                mStartApplication.dealerId, dealerId, mStartApplication.mobileCountryCode, countryCode,
                mStartApplication.simNumber, simNumber));
    }

    public void addUnit(String userId, String productId, String dealerId, String countryCode, String simNumber,
                        String controllerName, int groupId, String activeCode) {
        // groupId is an int here and is sent as its decimal string, so 5 becomes "5".
        send("POST", "user/" + userId + "/controller", json(mStartApplication.productId, productId,
                mStartApplication.dealerId, dealerId, mStartApplication.mobileCountryCode, countryCode,
                mStartApplication.simNumber, simNumber, mStartApplication.deviceName, controllerName,
                mStartApplication.groupId, String.valueOf(groupId), mStartApplication.activeCode, activeCode));
    }

    public void addUnitDeviceTraceDealer(String userId, String deviceId) {
        get("user/" + userId + "/devicetrace/" + deviceId);
    }

    /**
     * Both ids are ints; the product id is sent as a decimal string to the user's stock path.
     */
    public void addController(int userId, int productId) {
        send("POST", "user/" + userId + "/stock", json(mStartApplication.productId, String.valueOf(productId)));
    }

    public void getSellingDevices() {
        get("category");
    }

    public void sellingUnits(String userId, String categoryId) {
        get("user/" + userId + "/stock/category/" + categoryId);
    }

    public void traceMobileNumber(String userId, String mobileNumber, String sellTo) {
        get("user/" + userId + "/usertype/" + sellTo + "/mobile/" + mobileNumber);
    }

    /**
     * The body is built inline because products is a JSON array; sellTo goes under the userType
     * key.
     */
    public void getSellingto(String userId, String sellTo, String userName, String countryCode, String mobileNumber,
                             org.json.JSONArray products) {
        JSONObject body = new JSONObject();
        try {
            body.put(mStartApplication.userType, sellTo).put(mStartApplication.userName, userName)
                    .put(mStartApplication.mobileCountryCode, countryCode).put(mStartApplication.mobileNumber, mobileNumber)
                    .put(mStartApplication.productList, products);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        send("POST", "user/" + userId + "/sell", RequestBody.create(JSON, body.toString()));
    }

    public void getDeviceDealer(String userId, String deviceId) {
        get("user/" + userId + "/stock/" + deviceId);
    }

    public void getCustomerDetails(String userId) {
        get("user/" + userId + "/customer");
    }

    /**
     * The customer id comes first and the user id second, while the path puts the user first.
     */
    public void getCustomerDeviceDetails(String customerId, String userId) {
        get("user/" + userId + "/customer/" + customerId + "/controller");
    }

    public void serviceRequestList(String userId) {
        get("user/" + userId + "/servicerequest");
    }

    /**
     * The path carries the acting user and the body carries the requesting user. Sync fills the
     * first with the signed-in user and the second from the stored row.
     */
    public void updateServiceRequest(String userId, String serviceRequestId, String statusId, String remark,
                                     String requesterUserId, String userDeviceId, String smsBody) {
        send("PUT", "user/" + userId + "/servicerequest/" + serviceRequestId, json(mStartApplication.serviceStatus, statusId,
                mStartApplication.remark, remark, mStartApplication.userId, requesterUserId,
                mStartApplication.userDeviceId, userDeviceId, mStartApplication.sms, smsBody));
    }

    public void getViewControllerDetails(String userId, String subUserId, String userDeviceId) {
        get("user/" + userId + "/controller/" + userDeviceId + "/subuser/" + subUserId);
    }

    public void updateViewController(String userId, String userDeviceId, String countryCode, String simNumber,
                                     String controllerName, int groupId, String operationMode, String editType,
                                     String gprsMode, String smsAppMode, String activeCode) {
        // groupId is sent as a decimal string; editType goes under the type key and smsAppMode
        // under appSmsMode.
        send("PUT", "user/" + userId + "/controller/" + userDeviceId, json(mStartApplication.mobileCountryCode, countryCode,
                mStartApplication.simNumber, simNumber, mStartApplication.deviceName, controllerName,
                mStartApplication.groupId, String.valueOf(groupId), mStartApplication.operationMode, operationMode,
                mStartApplication.type, editType, mStartApplication.gprsMode, gprsMode,
                mStartApplication.appSmsMode, smsAppMode, mStartApplication.activeCode, activeCode));
    }

    /**
     * The device id comes first and the user id second; no body is sent.
     */
    public void deleteViewControllerDetails(String userDeviceId, String userId) {
        send("DELETE", "user/" + userId + "/controller/" + userDeviceId, null);
    }

    /**
     * POSTs the status, sub-user and command to the controller's dnd path.
     */
    public void getDNDStatus(String userId, String userDeviceId, String status, String subUserId, String smsBody) {
        send("POST", "user/" + userId + "/controller/" + userDeviceId + "/dnd", json(mStartApplication.status, status,
                mStartApplication.subUserId, subUserId, mStartApplication.sms, smsBody));
    }

    /**
     * The mode code goes under operationMode and the command under sms.
     */
    public void getOperationStatus(String userId, String userDeviceId, String code, String subUserId, String command) {
        send("POST", "user/" + userId + "/controller/" + userDeviceId + "/mode", json(mStartApplication.operationMode, code,
                mStartApplication.subUserId, subUserId, mStartApplication.sms, command));
    }

    public void addReplaceDeviceTraceDealer(String userId, String subUserId, String deviceId, String userDeviceId) {
        get("user/" + userId + "/controller/" + userDeviceId + "/replacetrace/" + deviceId);
    }

    /**
     * The old product id goes under productId and the new one under newProductId.
     */
    public void addReplaceDevice(String userId, String subUserId, String userDeviceId, String oldProductId,
                                 String newProductId, String simNumber) {
        send("POST", "user/" + userId + "/controller/" + userDeviceId + "/replace", json(mStartApplication.subUserId, subUserId,
                mStartApplication.productId, oldProductId, mStartApplication.newProductId, newProductId,
                mStartApplication.simNumber, simNumber));
    }

    public void createServiceRequest(String userId, String subUserId, String dealerId, String userDeviceId,
                                     String serviceDesc, String smsBody) {
        // Sync resends requests raised offline through this with sub-user "0".
        send("POST", "user/" + userId + "/servicerequest", json(mStartApplication.subUserId, subUserId,
                mStartApplication.dealerId, dealerId, mStartApplication.userDeviceId, userDeviceId,
                mStartApplication.serviceDesc, serviceDesc, mStartApplication.sms, smsBody));
    }

    public void getGraph(String userId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/graph");
    }

    /**
     * The sub-user id ends the path.
     */
    public void getLiveStatus(String userId, String subUserId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/livestatus/" + subUserId);
    }

    /**
     * POSTs only the command text, under sms.
     */
    public void getLiveUpdate(String userId, String controllerId, String smsBody) {
        send("POST", "user/" + userId + "/controller/" + controllerId + "/liveupdate", json(mStartApplication.sms, smsBody));
    }

    /**
     * Reads the controller's moisture path; like every other call here, its reply arrives through
     * the callback.
     */
    public void getMoistureLevel(String userId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/moisture");
    }
}

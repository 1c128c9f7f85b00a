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

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final StartApplication mStartApplication = new StartApplication();
    private ServiceCallBack mServiceCallBack;

    public interface ServiceCallBack {
        void callbackReturn(String response);
    }

    public void registerCallback(ServiceCallBack serviceCallBack) {
        this.mServiceCallBack = serviceCallBack;
    }

    public void signinAccount(String countryCode, String mobileNumber, String password, String language, String gcmToken, String deviceId) {
        send("POST", "user/signin", json(mStartApplication.mobileCountryCode, countryCode, mStartApplication.mobileNumber, mobileNumber,
                mStartApplication.password, password, mStartApplication.language, language,
                mStartApplication.deviceToken, gcmToken, mStartApplication.macAddress, deviceId));
    }

    public void logOutAccount(String userId, String deviceId, String gcmId, String flag) {
        send("POST", "user/" + userId + "/signout", json(mStartApplication.macAddress, deviceId,
                mStartApplication.deviceToken, gcmId, mStartApplication.status, flag));
    }

    public void getGroupvalues(String userId) {
        get("user/" + userId + "/cluster");
    }

    public void addGroupvalues(String groupName, String userId) {
        send("POST", "user/" + userId + "/cluster", json(mStartApplication.groupName, groupName));
    }

    public void updateGroupvalues(String groupName, String groupId, String userId) {
        send("PUT", "user/" + userId + "/cluster/" + groupId, json(mStartApplication.groupName, groupName));
    }

    public void deleteGroupvalues(String groupId, String userId) {
        send("DELETE", "user/" + userId + "/cluster/" + groupId, null);
    }

    /** A JSON body from key, value pairs. */
    private RequestBody json(String... keyValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                body.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return RequestBody.create(JSON, body.toString());
    }

    private void get(String path) {
        send("GET", path, null);
    }

    private void send(String method, String path, RequestBody body) {
        Request request = new Request.Builder().url(VelrirelApi.BASE_URL + path).method(method, body).build();
        String result;
        try (Response response = mClient.newCall(request).execute()) {
            result = response.body().string();
            if (!result.trim().startsWith("{")) {
                result = failure(response.code(), response.message());
            }
        } catch (IOException e) {
            result = failure(502, e.getMessage());
        }
        final String reply = result;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mServiceCallBack.callbackReturn(reply);
            }
        });
    }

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

    // ---- controllers: add, register, sell, customers' devices, service requests, live status ----

    public void addUnitDeviceTrace(String deviceId) {
        get("device/" + deviceId + "/trace");
    }

    public void simVerication(String userId, String productId, String dealerId, String countryCode, String simNumber) {
        send("POST", "user/" + userId + "/simverification", json(mStartApplication.productId, productId,
                mStartApplication.dealerId, dealerId, mStartApplication.mobileCountryCode, countryCode,
                mStartApplication.simNumber, simNumber));
    }

    public void addUnit(String userId, String productId, String dealerId, String countryCode, String simNumber,
                        String controllerName, int groupId, String activeCode) {
        send("POST", "user/" + userId + "/controller", json(mStartApplication.productId, productId,
                mStartApplication.dealerId, dealerId, mStartApplication.mobileCountryCode, countryCode,
                mStartApplication.simNumber, simNumber, mStartApplication.deviceName, controllerName,
                mStartApplication.groupId, String.valueOf(groupId), mStartApplication.activeCode, activeCode));
    }

    public void addUnitDeviceTraceDealer(String userId, String deviceId) {
        get("user/" + userId + "/devicetrace/" + deviceId);
    }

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

    public void getCustomerDeviceDetails(String customerId, String userId) {
        get("user/" + userId + "/customer/" + customerId + "/controller");
    }

    public void getOnOffStatus(String userId, String userDeviceId, String status, String subUserId, String smsBody) {
        send("POST", "user/" + userId + "/controller/" + userDeviceId + "/motor", json(mStartApplication.status, status,
                mStartApplication.subUserId, subUserId, mStartApplication.sms, smsBody));
    }

    public void serviceRequestList(String userId) {
        get("user/" + userId + "/servicerequest");
    }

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
        send("PUT", "user/" + userId + "/controller/" + userDeviceId, json(mStartApplication.mobileCountryCode, countryCode,
                mStartApplication.simNumber, simNumber, mStartApplication.deviceName, controllerName,
                mStartApplication.groupId, String.valueOf(groupId), mStartApplication.operationMode, operationMode,
                mStartApplication.type, editType, mStartApplication.gprsMode, gprsMode,
                mStartApplication.appSmsMode, smsAppMode, mStartApplication.activeCode, activeCode));
    }

    public void deleteViewControllerDetails(String userDeviceId, String userId) {
        send("DELETE", "user/" + userId + "/controller/" + userDeviceId, null);
    }

    public void getDNDStatus(String userId, String userDeviceId, String status, String subUserId, String smsBody) {
        send("POST", "user/" + userId + "/controller/" + userDeviceId + "/dnd", json(mStartApplication.status, status,
                mStartApplication.subUserId, subUserId, mStartApplication.sms, smsBody));
    }

    public void getOperationStatus(String userId, String userDeviceId, String code, String subUserId, String command) {
        send("POST", "user/" + userId + "/controller/" + userDeviceId + "/mode", json(mStartApplication.operationMode, code,
                mStartApplication.subUserId, subUserId, mStartApplication.sms, command));
    }

    public void addReplaceDeviceTraceDealer(String userId, String subUserId, String deviceId, String userDeviceId) {
        get("user/" + userId + "/controller/" + userDeviceId + "/replacetrace/" + deviceId);
    }

    public void addReplaceDevice(String userId, String subUserId, String userDeviceId, String oldProductId,
                                 String newProductId, String simNumber) {
        send("POST", "user/" + userId + "/controller/" + userDeviceId + "/replace", json(mStartApplication.subUserId, subUserId,
                mStartApplication.productId, oldProductId, mStartApplication.newProductId, newProductId,
                mStartApplication.simNumber, simNumber));
    }

    public void createServiceRequest(String userId, String subUserId, String dealerId, String userDeviceId,
                                     String serviceDesc, String smsBody) {
        send("POST", "user/" + userId + "/servicerequest", json(mStartApplication.subUserId, subUserId,
                mStartApplication.dealerId, dealerId, mStartApplication.userDeviceId, userDeviceId,
                mStartApplication.serviceDesc, serviceDesc, mStartApplication.sms, smsBody));
    }

    public void getGraph(String userId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/graph");
    }

    public void getLiveStatus(String userId, String subUserId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/livestatus/" + subUserId);
    }

    public void getLiveUpdate(String userId, String controllerId, String smsBody) {
        send("POST", "user/" + userId + "/controller/" + controllerId + "/liveupdate", json(mStartApplication.sms, smsBody));
    }

    public void getMoistureLevel(String userId, String controllerId) {
        get("user/" + userId + "/controller/" + controllerId + "/moisture");
    }
}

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

    // ---- my devices: device lists with and without group, shared devices, motor on/off ----

    public void myDeviceWithGroupList(String userId) {
        get("user/" + userId + "/cluster");
    }

    public void myDeviceWithGroupItemList(String userId, String userGroupId) {
        get("user/" + userId + "/cluster/" + userGroupId + "/controller");
    }

    public void myDeviceWithOutGroupList(String userId) {
        get("user/" + userId + "/controller");
    }

    /** Switches a controller's motor: status "1" on / "0" off, smsBody the command sent to it. */
    public void getOnOffStatus(String userId, String userDeviceId, String status, String subUserId, String smsBody) {
        send("PUT", "user/" + userId + "/subuser/" + subUserId + "/controller/" + userDeviceId + "/status",
                json(mStartApplication.status, status, mStartApplication.smsBody, smsBody));
    }

    public void getCustomerSharedList(String userId) {
        get("user/" + userId + "/share");
    }

    public void getCustomerSharedListItem(String userId, String shareUserId) {
        get("user/" + userId + "/share/" + shareUserId + "/controller");
    }
}

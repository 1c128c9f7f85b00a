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

    // dealers: calls and chat
    public void getDealerCallList(String userId) {
        get("user/" + userId + "/dealer");
    }

    public void getDealerList(String userId) {
        get("user/" + userId + "/chat");
    }

    public void getChatMessage(String userId, String partnerId) {
        get("user/" + userId + "/chat/" + partnerId);
    }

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

    public void addSubUser(RequestBody body) {
        send("POST", "subuser", body);
    }

    public void getSubUserDetails(String userId, String subUserCode) {
        get("user/" + userId + "/subuser/" + subUserCode);
    }

    public void updateSubUser(RequestBody body) {
        send("PUT", "subuser", body);
    }

    public void deleteSubUser(String userId, String shareUserId, RequestBody body) {
        send("DELETE", "user/" + userId + "/subuser/" + shareUserId, body);
    }

    // notification subscriptions
    public void getNotificationSettings(String userId, String shareUserId, String controllerId) {
        get("user/" + userId + "/shareuser/" + shareUserId + "/controller/" + controllerId + "/notification");
    }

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
}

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

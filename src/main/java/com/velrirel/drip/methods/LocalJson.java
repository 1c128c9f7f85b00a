package com.velrirel.drip.methods;

import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Success replies built on the phone, in the server's {code, message} form, for the offline
 * paths: they let a screen pass its local result through the same handler as a server reply.
 */
public class LocalJson {

    /**
     * Reply to a motor on/off request made without a network connection.
     */
    public static String getControllerStatus() {
        return success("Status updated").toString();
    }

    /**
     * Reply to hiding or showing settings menus without a network connection.
     */
    public static JSONObject getHiddenSuccess() {
        return success("Menu updated");
    }

    private static JSONObject success(String message) {
        StartApplication startApplication = new StartApplication();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(startApplication.code, 200);
            jsonObject.put(startApplication.message, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}

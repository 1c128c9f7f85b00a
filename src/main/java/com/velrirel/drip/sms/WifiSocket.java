package com.velrirel.drip.sms;

import android.content.Context;

import com.velrirel.drip.R;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a controller command over Wi-Fi instead of SMS. The controller is reached by TCP at the
 * address stored for the current operation mode: prefs wpsIp/wpsPort in WPS mode, wapIp/wapPort
 * otherwise (WAP). One command line goes out and one reply line comes back.
 */
public class WifiSocket {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Blocking; call it off the main thread. Returns JSON text {code, message}: code 200 with
     * the controller's reply as message, or code 500 with the reason the command failed.
     */
    public static String getSocketReceive(Context context, String command) {
        String operationMode = PreferenceConnector.readString(context, "operationMode", "SMS");
        String ip;
        String port;
        if (operationMode.equals(context.getString(R.string.wps))) {
            ip = PreferenceConnector.readString(context, "wpsIp", "");
            port = PreferenceConnector.readString(context, "wpsPort", "");
        } else {
            ip = PreferenceConnector.readString(context, "wapIp", "");
            port = PreferenceConnector.readString(context, "wapPort", "");
        }

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(port.trim())), CONNECT_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String reply = reader.readLine();
            if (reply == null) {
                return result(500, "No reply from controller at " + ip + ":" + port);
            }
            return result(200, reply);
        } catch (IOException | IllegalArgumentException e) {
            return result(500, "Controller not reachable at " + ip + ":" + port + " (" + e.getMessage() + ")");
        }
    }

    private static String result(int code, String message) {
        StartApplication startApp = new StartApplication();
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(startApp.code, code);
        values.put(startApp.message, message);
        return new JSONObject(values).toString();
    }
}

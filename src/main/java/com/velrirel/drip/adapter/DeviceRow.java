package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrirel.drip.R;
import com.velrirel.drip.support.PreferenceConnector;

import java.util.Map;

/**
 * One controller row of the device lists (list_item_my_device): name, latest message, the motor
 * switch and the shortcuts. Before any action it stores the controller as the selected one in
 * the prefs, as the device cards do, so the Wi-Fi socket and the screens it opens find it.
 */
class DeviceRow {

    /** What the row's switch and shortcuts do; a shortcut given as hidden is not shown. */
    interface Actions {
        void onMotor(boolean on, String operationMode);

        void onShortcut(int viewId);
    }

    private static final int[] SHORTCUTS = {R.id.tv_device_call, R.id.tv_device_report, R.id.tv_device_fault,
            R.id.tv_device_standalone, R.id.tv_device_graph, R.id.tv_device_valve};

    /**
     * Unit keys: userDeviceId, deviceName, deviceId, simNumber, status, sms, operationMode, wapIp,
     * wapPort, wpsIp, wpsPort. The switch keeps its new state in the unit's status.
     */
    static View bind(final Activity activity, View view, ViewGroup parent, final Map<String, String> unit,
                     final String shareUserId, final Actions actions, int... hidden) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.list_item_my_device, parent, false);
        }
        String name = unit.get("deviceName");
        ((TextView) view.findViewById(R.id.tv_device_name)).setText(name == null || name.equals("")
                ? unit.get("deviceId") : name);
        ((TextView) view.findViewById(R.id.tv_device_message)).setText(unit.get("sms"));
        final ToggleButton motor = view.findViewById(R.id.tb_motor);
        motor.setChecked("1".equals(unit.get("status")));
        motor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unit.put("status", motor.isChecked() ? "1" : "0");
                actions.onMotor(motor.isChecked(), select(activity, unit, shareUserId));
            }
        });
        for (final int id : SHORTCUTS) {
            View shortcut = view.findViewById(id);
            shortcut.setVisibility(View.VISIBLE);
            for (int hiddenId : hidden) {
                if (hiddenId == id) {
                    shortcut.setVisibility(View.GONE);
                }
            }
            shortcut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(activity, unit, shareUserId);
                    actions.onShortcut(id);
                }
            });
        }
        return view;
    }

    /** Stores the controller as the selected one and returns its operation mode's name. */
    private static String select(Activity activity, Map<String, String> unit, String shareUserId) {
        String mode = unit.get("operationMode");
        String operationMode = activity.getString(R.string.sms);
        if ("0".equals(mode) || "4".equals(mode)) {
            operationMode = activity.getString(R.string.voicecall);
        } else if ("2".equals(mode)) {
            operationMode = activity.getString(R.string.wps);
        } else if ("3".equals(mode)) {
            operationMode = activity.getString(R.string.wap);
        }
        PreferenceConnector.writeBoolean(activity, "operationActionMode", "0".equals(mode));
        PreferenceConnector.writeBoolean(activity, "restMode", "9".equals(mode));
        PreferenceConnector.writeString(activity, "operationMode", operationMode);
        PreferenceConnector.writeString(activity, "wapIp", unit.get("wapIp"));
        PreferenceConnector.writeString(activity, "wapPort", unit.get("wapPort"));
        PreferenceConnector.writeString(activity, "wpsIp", unit.get("wpsIp"));
        PreferenceConnector.writeString(activity, "wpsPort", unit.get("wpsPort"));
        PreferenceConnector.writeString(activity, "controllerSimNumber", unit.get("simNumber"));
        PreferenceConnector.writeString(activity, "controllerId", unit.get("userDeviceId"));
        PreferenceConnector.writeString(activity, "shareUserId", shareUserId);
        PreferenceConnector.writeString(activity, "controllerType", shareUserId.equals("0") ? "OWN" : "SHARE");
        return operationMode;
    }
}

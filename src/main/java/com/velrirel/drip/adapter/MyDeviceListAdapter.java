/*
 * Binds a flat list of Controller objects. On each bind, a row copies its controller's fields into
 * a new map under the keys DeviceRow reads. DeviceRow then fills the row and stores the controller
 * as selected before any action. Motor and shortcut taps become MyDeviceSMSCallBack calls. The
 * fault shortcut is hidden, and shareUserId "0" stores the controller as OWN.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.velrirel.drip.R;
import com.velrirel.drip.model.Controller;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All of the user's own controllers in one list. Each row switches its motor and opens its
 * shortcuts through the callback; a tap on the row itself is left to the list's item listener.
 */
public class MyDeviceListAdapter extends ListRowsAdapter<Controller> {

    public interface MyDeviceSMSCallBack {
        void doSend(String mobileNumber, String smsBody, String deviceID, String userCallbackDeviceId, String status,
                    String subUserId, String operationMode, int position, boolean active, String msgCode);

        void doCall(String mobileNumber);

        void doReport(String deviceId);

        void doStandalone(String controllerId);

        void doGraph(String controllerId);

        void doValueStatus(String controllerId);
    }

    private final Activity mActivity;
    private final MyDeviceSMSCallBack mCallBack;

    public MyDeviceListAdapter(Activity activity, MyDeviceSMSCallBack callBack, ArrayList<Controller> controllers) {
        super(controllers);
        mActivity = activity;
        mCallBack = callBack;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Controller controller = mItems.get(position);
        // A new map is built on each bind, so DeviceRow's own status write lands in a map that is
        // then dropped. Only the setStatus call below keeps the switch state for the next bind.
        HashMap<String, String> unit = new HashMap<String, String>();
        unit.put("userDeviceId", controller.getUserDeviceId());
        unit.put("deviceName", controller.getmControlerName());
        unit.put("deviceId", controller.getDeviceId());
        unit.put("simNumber", controller.getSimNumber());
        unit.put("status", controller.getStatus());
        unit.put("sms", controller.getCtrlLatestMsg());
        unit.put("operationMode", controller.getOperationMode());
        unit.put("wapIp", controller.getWapIp());
        unit.put("wapPort", controller.getWapPort());
        unit.put("wpsIp", controller.getWpsIp());
        unit.put("wpsPort", controller.getWpsPort());
        final String userDeviceId = controller.getUserDeviceId();
        return DeviceRow.bind(mActivity, view, parent, unit, "0", new DeviceRow.Actions() {
            @Override
            public void onMotor(boolean on, String operationMode) {
                // Without this, a rebound or recycled row would show the controller's old motor
                // state.
                controller.setStatus(on ? "1" : "0");
                // Values come from the Controller, not the map. subUserId is "0", and
                // ctrlStatusFlag is sent for both on and off.
                mCallBack.doSend(controller.getSimNumber(), on ? "MTRON" : "MTROF", controller.getDeviceId(),
                        userDeviceId, on ? "1" : "0", "0", operationMode, position, on, controller.getCtrlStatusFlag());
            }

            @Override
            public void onShortcut(int viewId) {
                if (viewId == R.id.tv_device_call) {
                    mCallBack.doCall(controller.getSimNumber());
                } else if (viewId == R.id.tv_device_report) {
                    mCallBack.doReport(userDeviceId);
                } else if (viewId == R.id.tv_device_standalone) {
                    mCallBack.doStandalone(userDeviceId);
                } else if (viewId == R.id.tv_device_graph) {
                    mCallBack.doGraph(userDeviceId);
                } else {
                    // Any other id, in practice the valve shortcut, ends here.
                    mCallBack.doValueStatus(userDeviceId);
                }
            }
        }, R.id.tv_device_fault);
    }
}

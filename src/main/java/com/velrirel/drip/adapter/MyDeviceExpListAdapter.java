/*
 * Binds the user's own groups and controllers. DeviceGroupAdapter gives the group rows titled by
 * groupName, and DeviceRow binds each child row from the child map at childPosition. The
 * shareUserId passed is "0", so DeviceRow stores the controller as OWN. No shortcut is hidden.
 * Taps become MyDeviceSMSCallBack calls after DeviceRow has stored the controller as the selected
 * one.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.velrirel.drip.R;
import com.velrirel.drip.support.PreferenceConnector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's groups (keys groupName, userGroupId) with the controllers of the group that is open:
 * the one child list holds the controllers last loaded. Each controller row switches its motor and
 * opens its shortcuts through the callback.
 */
public class MyDeviceExpListAdapter extends DeviceGroupAdapter {

    /** Index of the last child row. */
    public static int CHILD_SIZE;

    public interface MyDeviceSMSCallBack {
        void doSend(String number, String smsBody, String userDeviceId, String userCId, String status,
                    String subUserId, String operationMode, int position, boolean active, String motorONstatus);

        void doCall(String number);

        void doReport(String controllerId);

        void doRedirectFaultPage(String controllerId, String userId, String subuserId);

        void doStandalone(String controllerId);

        void doGraph(String controllerId);

        void doValueStatus(String controllerId);
    }

    private final MyDeviceSMSCallBack mCallBack;

    public MyDeviceExpListAdapter(Activity activity, MyDeviceSMSCallBack callBack,
                                  ArrayList<HashMap<String, String>> parentList,
                                  ArrayList<HashMap<String, String>> childList) {
        super(activity, parentList, childList, "groupName");
        mCallBack = callBack;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view,
                             ViewGroup parent) {
        // The controller is chosen by child position only, because every group shares this one
        // list.
        final HashMap<String, String> unit = mChildList.get(childPosition);
        final String userDeviceId = unit.get("userDeviceId");
        // "0" as shareUserId makes DeviceRow write controllerType OWN.
        return DeviceRow.bind(mActivity, view, parent, unit, "0", new DeviceRow.Actions() {
            @Override
            public void onMotor(boolean on, String operationMode) {
                // Unlike the shared list, deviceId rather than the name goes in, subUserId is
                // always "0", and ctrlStatusFlag is sent whether the motor goes on or off.
                mCallBack.doSend(unit.get("simNumber"), on ? "MTRON" : "MTROF", unit.get("deviceId"), userDeviceId,
                        on ? "1" : "0", "0", operationMode, childPosition, on, unit.get("ctrlStatusFlag"));
            }

            @Override
            public void onShortcut(int viewId) {
                if (viewId == R.id.tv_device_call) {
                    mCallBack.doCall(unit.get("simNumber"));
                } else if (viewId == R.id.tv_device_report) {
                    mCallBack.doReport(userDeviceId);
                } else if (viewId == R.id.tv_device_fault) {
                    // The fault page gets the logged-in user id from the prefs, or "" if none is
                    // stored, and sub-user "0".
                    mCallBack.doRedirectFaultPage(userDeviceId,
                            PreferenceConnector.readString(mActivity, "user_id", ""), "0");
                } else if (viewId == R.id.tv_device_standalone) {
                    mCallBack.doStandalone(userDeviceId);
                } else if (viewId == R.id.tv_device_graph) {
                    mCallBack.doGraph(userDeviceId);
                } else {
                    // Any other id, in practice the valve shortcut, ends here.
                    mCallBack.doValueStatus(userDeviceId);
                }
            }
        });
    }
}

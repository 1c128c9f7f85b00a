/*
 * Binds the shared-controllers screen. Each group is a user who shares controllers with this user,
 * titled by userName through DeviceGroupAdapter. Each child row is bound by DeviceRow from the
 * child map at childPosition. Before any motor or shortcut action, DeviceRow stores the controller
 * and the group's shareUserId as the selected controller, so the screens opened by the callback
 * can read them from the prefs. Motor and shortcut taps become ShareDeviceSMSCallBack calls.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The users who share controllers with this user (keys userName, shareUserId), with the shared
 * controllers of the user that is open. Each controller row switches its motor and opens its
 * shortcuts through the callback; shared controllers have no report or fault page here.
 */
public class CustomerSharedDeviceExpListAdapter extends DeviceGroupAdapter {

    /** Index of the last child row. */
    public static int CHILD_SIZE;

    public interface ShareDeviceSMSCallBack {
        void doSend(String phoneNumber, String smsBody, String userName, String userDeviceId, String status,
                    String subUserId, String operationMode, int position, boolean isOnOff, String delayFlag);

        void doCall(String phoneNumber);

        void doStandalone(String controllerId);

        void doGraph(String controllerId);

        void doValueStatus(String controllerId);
    }

    private final ShareDeviceSMSCallBack mCallBack;

    public CustomerSharedDeviceExpListAdapter(Activity activity, ShareDeviceSMSCallBack callBack,
                                              ArrayList<HashMap<String, String>> parentList,
                                              ArrayList<HashMap<String, String>> childList) {
        super(activity, parentList, childList, "userName");
        mCallBack = callBack;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view,
                             ViewGroup parent) {
        // Only childPosition picks the controller; groupPosition plays no part, because every
        // group shows the same child list.
        final HashMap<String, String> unit = mChildList.get(childPosition);
        final String userDeviceId = unit.get("userDeviceId");
        // Read from the group map, not the controller. DeviceRow stores it as shareUserId and sets
        // controllerType to SHARE unless the value is "0".
        final String shareUserId = mParentList.get(groupPosition).get("shareUserId");
        return DeviceRow.bind(mActivity, view, parent, unit, shareUserId, new DeviceRow.Actions() {
            @Override
            public void onMotor(boolean on, String operationMode) {
                // On sends MTRON with status "1" and the controller's ctrlStatusFlag as the delay
                // flag. Off sends MTROF with status "0" and delay flag "0". The device name fills
                // the userName argument.
                mCallBack.doSend(unit.get("simNumber"), on ? "MTRON" : "MTROF", unit.get("deviceName"), userDeviceId,
                        on ? "1" : "0", unit.get("subUserId"), operationMode, childPosition, on,
                        on ? unit.get("ctrlStatusFlag") : "0");
            }

            @Override
            public void onShortcut(int viewId) {
                // Report and fault are hidden, so only the call, standalone, graph and valve
                // shortcuts can reach here. Any other id, in practice the valve one, goes to
                // doValueStatus.
                if (viewId == R.id.tv_device_call) {
                    mCallBack.doCall(unit.get("simNumber"));
                } else if (viewId == R.id.tv_device_standalone) {
                    mCallBack.doStandalone(userDeviceId);
                } else if (viewId == R.id.tv_device_graph) {
                    mCallBack.doGraph(userDeviceId);
                } else {
                    mCallBack.doValueStatus(userDeviceId);
                }
            }
        }, R.id.tv_device_report, R.id.tv_device_fault);
    }
}

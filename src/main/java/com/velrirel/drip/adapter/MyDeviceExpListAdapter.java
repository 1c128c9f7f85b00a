package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.support.PreferenceConnector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's groups (keys groupName, userGroupId) with the controllers of the group that is open:
 * the one child list holds the controllers last loaded. Each controller row switches its motor and
 * opens its shortcuts through the callback.
 */
public class MyDeviceExpListAdapter extends BaseExpandableListAdapter {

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

    private final Activity mActivity;
    private final MyDeviceSMSCallBack mCallBack;
    private final ArrayList<HashMap<String, String>> mParentList;
    private final ArrayList<HashMap<String, String>> mChildList;

    public MyDeviceExpListAdapter(Activity activity, MyDeviceSMSCallBack callBack,
                                  ArrayList<HashMap<String, String>> parentList,
                                  ArrayList<HashMap<String, String>> childList) {
        mActivity = activity;
        mCallBack = callBack;
        mParentList = parentList;
        mChildList = childList;
    }

    @Override
    public int getGroupCount() {
        return mParentList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildList.size();
    }

    @Override
    public HashMap<String, String> getGroup(int groupPosition) {
        return mParentList.get(groupPosition);
    }

    @Override
    public HashMap<String, String> getChild(int groupPosition, int childPosition) {
        return mChildList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_device_group, parent, false);
        }
        ((TextView) view).setText(mParentList.get(groupPosition).get("groupName"));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view,
                             ViewGroup parent) {
        final HashMap<String, String> unit = mChildList.get(childPosition);
        final String userDeviceId = unit.get("userDeviceId");
        return DeviceRow.bind(mActivity, view, parent, unit, "0", new DeviceRow.Actions() {
            @Override
            public void onMotor(boolean on, String operationMode) {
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
                    mCallBack.doRedirectFaultPage(userDeviceId,
                            PreferenceConnector.readString(mActivity, "user_id", ""), "0");
                } else if (viewId == R.id.tv_device_standalone) {
                    mCallBack.doStandalone(userDeviceId);
                } else if (viewId == R.id.tv_device_graph) {
                    mCallBack.doGraph(userDeviceId);
                } else {
                    mCallBack.doValueStatus(userDeviceId);
                }
            }
        });
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}

/*
 * Implements BaseExpandableListAdapter and Filterable directly. Groups come from mGroupList, and
 * each group's children are found by scanning mChildList for a matching customer id on every
 * getChildrenCount and getChild call. A motor switch click updates the child map, writes the
 * controller's Wi-Fi addresses and mode to PreferenceConnector through setPreference, then calls
 * doSend with the child's index in the full child list. The Filter searches mAllGroups, a copy
 * made at construction, and writes its result back into mGroupList.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrirel.drip.R;
import com.velrirel.drip.support.PreferenceConnector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A dealer's customers (groups: maps "CustomerId", "CustomerName", "CustomerNumber") with the
 * controllers of the opened customer (children: the maps of the child list whose "customerId" is
 * that customer's). Each controller row has a motor switch that sends MTRON/MTROF through
 * CustomerDeviceSMSCallBack in the controller's operation mode. The search filter narrows the
 * group list in place, so the screen's positions stay those of the shown rows.
 */
public class CustomerExpListAdapter extends BaseExpandableListAdapter implements Filterable {

    private Activity mActivity;
    private CustomerDeviceSMSCallBack mCallBack;
    /**
     * This is the caller's own list object, not a copy: publishResults clears and refills it, so
     * the caller's list holds the filtered rows too.
     */
    private ArrayList<HashMap<String, String>> mGroupList;
    /**
     * A snapshot of the groups at construction; groups the caller adds to its list later are never
     * searched by the filter.
     */
    private ArrayList<HashMap<String, String>> mAllGroups;
    private ArrayList<HashMap<String, String>> mChildList;
    private ExpandableListView mListView;
    private LayoutInflater mLayoutInflater;

    public CustomerExpListAdapter(Activity activity, CustomerDeviceSMSCallBack callBack,
                                  ArrayList<HashMap<String, String>> groupList,
                                  ArrayList<HashMap<String, String>> childList, ExpandableListView listView) {
        this.mActivity = activity;
        this.mCallBack = callBack;
        this.mGroupList = groupList;
        this.mAllGroups = new ArrayList<HashMap<String, String>>(groupList);
        this.mChildList = childList;
        this.mListView = listView;
        this.mLayoutInflater = LayoutInflater.from(activity);
    }

    /**
     * Sends a command to a customer's controller; implemented by the screen that shows the list.
     */
    public interface CustomerDeviceSMSCallBack {
        void doSend(String mobNo, String text, String userDeviceId, String status, String subUserId,
                    String mOperationMode, int position, boolean isActive, String ctrlStatusFlag);
    }

    /**
     * Builds a new list each call, in mChildList order, so child position N is the Nth matching
     * controller. A group without "CustomerId" makes the equals call throw NullPointerException,
     * while a child without "customerId" simply never matches.
     */
    private ArrayList<HashMap<String, String>> getChildren(int groupPosition) {
        ArrayList<HashMap<String, String>> children = new ArrayList<HashMap<String, String>>();
        String customerId = mGroupList.get(groupPosition).get("CustomerId");
        for (HashMap<String, String> child : mChildList) {
            if (customerId.equals(child.get("customerId"))) {
                children.add(child);
            }
        }
        return children;
    }

    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getChildren(groupPosition).size();
    }

    @Override
    public HashMap<String, String> getGroup(int groupPosition) {
        return mGroupList.get(groupPosition);
    }

    @Override
    public HashMap<String, String> getChild(int groupPosition, int childPosition) {
        return getChildren(groupPosition).get(childPosition);
    }

    /**
     * Ids are positions, which shift when the filter changes the group list; hasStableIds reports
     * false accordingly.
     */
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
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_group_customer, parent, false);
        }
        HashMap<String, String> customer = getGroup(groupPosition);
        ((TextView) view.findViewById(R.id.tv_customer_name)).setText(customer.get("CustomerName"));
        ((TextView) view.findViewById(R.id.tv_customer_number)).setText(customer.get("CustomerNumber"));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_customer_device, parent, false);
        }
        final HashMap<String, String> device = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.tv_device_name)).setText(device.get("deviceName"));
        ((TextView) view.findViewById(R.id.tv_device_id)).setText(device.get("deviceNumber"));
        ((TextView) view.findViewById(R.id.tv_sim_number)).setText(device.get("simNumber"));
        final ToggleButton toggleMotor = (ToggleButton) view.findViewById(R.id.toggle_motor);
        // Only "1" shows the switch on; any other value, or a missing "deivceStatus", shows it
        // off.
        toggleMotor.setChecked("1".equals(device.get("deivceStatus")));
        // An empty simNumber disables the switch, and a missing one throws NullPointerException on
        // length().
        toggleMotor.setEnabled(device.get("simNumber").length() > 0);
        toggleMotor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips itself before onClick, so isChecked() is the state just
                // chosen: on sends "MTRON" with status "1", off sends "MTROF" with status "0".
                boolean isActive = toggleMotor.isChecked();
                String status = isActive ? "1" : "0";
                // Stored in the shared child map so a rebind shows the new state without
                // reloading.
                device.put("deivceStatus", status);
                // Arguments are evaluated before the call, so setPreference has written the
                // preferences by the time doSend runs. indexOf finds the device by HashMap content
                // equality in the whole child list, not by its place in the group.
                mCallBack.doSend(device.get("simNumber"), isActive ? "MTRON" : "MTROF", device.get("userDeviceId"),
                        status, device.get("subUserId"), setPreference(device), mChildList.indexOf(device),
                        isActive, device.get("ctrlStatusFlag"));
            }
        });
        return view;
    }

    /**
     * The controller's operation mode code as the mode name the commands are routed by, written
     * to the preferences with its Wi-Fi addresses (WifiSocket reads them). Codes: "0"/"4" voice
     * call, "1"/"9" SMS, "2" WPS, "3" WAP.
     */
    private String setPreference(HashMap<String, String> device) {
        // Every send rewrites the four address keys and the mode, leaving the last switched
        // controller's values in place. A missing "operationMode" makes the String switch throw
        // NullPointerException, and any code not listed falls to SMS.
        String operationMode;
        switch (device.get("operationMode")) {
            case "0":
            case "4":
                operationMode = mActivity.getString(R.string.voicecall);
                break;
            case "2":
                operationMode = mActivity.getString(R.string.wps);
                break;
            case "3":
                operationMode = mActivity.getString(R.string.wap);
                break;
            default:
                operationMode = mActivity.getString(R.string.sms);
                break;
        }
        PreferenceConnector.writeString(mActivity, "wapIp", device.get("wapIp"));
        PreferenceConnector.writeString(mActivity, "wapPort", device.get("wapPort"));
        PreferenceConnector.writeString(mActivity, "wpsIp", device.get("wpsIp"));
        PreferenceConnector.writeString(mActivity, "wpsPort", device.get("wpsPort"));
        PreferenceConnector.writeString(mActivity, "operationMode", operationMode);
        return operationMode;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Trimmed and lowercased once; an empty query matches every customer, since
                // contains("") is true, and a null constraint throws on toString().
                String query = constraint.toString().trim().toLowerCase();
                ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();
                for (HashMap<String, String> customer : mAllGroups) {
                    // Names match case-insensitively as substrings ("ab" finds "Abc Farm");
                    // numbers are matched as typed, so "12" finds "5512".
                    if (customer.get("CustomerName").toLowerCase().contains(query)
                            || customer.get("CustomerNumber").contains(query)) {
                        found.add(customer);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering has finished on a worker thread;
                // refilling in place keeps mGroupList the same object the caller holds.
                mGroupList.clear();
                mGroupList.addAll((ArrayList<HashMap<String, String>>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}

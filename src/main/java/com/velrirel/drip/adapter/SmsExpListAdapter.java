/*
 * Shows stored controller SMS as an expandable list built from two parallel lists. parentList
 * holds one map per controller, and childList holds that controller's messages at the same index.
 * Group rows show the controller id and message count through the sms_controller string, and child
 * rows show each message's body, date and time. Ids are plain positions, and no child is
 * selectable.
 */
package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The stored controller SMS: a group per controller (keys "controllerId", "count") holding its
 * messages (keys "faultText", "date", "time", "smsBody").
 */
public class SmsExpListAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final ArrayList<HashMap<String, String>> mParentList;
    /**
     * This list must be at least as long as mParentList, because getChildrenCount and getChild
     * index it by group position and throw IndexOutOfBoundsException otherwise.
     */
    private final ArrayList<ArrayList<HashMap<String, String>>> mChildList;

    public SmsExpListAdapter(Context context, ArrayList<HashMap<String, String>> parentList,
                             ArrayList<ArrayList<HashMap<String, String>>> childList) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mParentList = parentList;
        mChildList = childList;
    }

    @Override
    public int getGroupCount() {
        return mParentList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildList.get(groupPosition).size();
    }

    @Override
    public HashMap<String, String> getGroup(int groupPosition) {
        return mParentList.get(groupPosition);
    }

    @Override
    public HashMap<String, String> getChild(int groupPosition, int childPosition) {
        return mChildList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the child's position, so the same ids repeat in every group; hasStableIds
        // returns false, so they are not treated as stable.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_sms_group, parent, false);
        }
        // The count is read as a stored string; nothing here computes it from the size of the
        // child list.
        HashMap<String, String> group = getGroup(groupPosition);
        ((TextView) view.findViewById(R.id.tv_sms_controller)).setText(
                mContext.getString(R.string.sms_controller, group.get("controllerId"), group.get("count")));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_fault_message, parent, false);
        }
        HashMap<String, String> sms = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.tv_fault_msg)).setText(sms.get("smsBody"));
        ((TextView) view.findViewById(R.id.tv_fault_date)).setText(sms.get("date"));
        ((TextView) view.findViewById(R.id.tv_fault_time)).setText(sms.get("time"));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returns false for every child, so no message row counts as selectable.
        return false;
    }
}

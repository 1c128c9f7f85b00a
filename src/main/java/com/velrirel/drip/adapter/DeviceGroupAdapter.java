/*
 * Base of the two controller-group expandable lists. The group list gives the group rows, each
 * titled by the value under the name key its subclass passes in. A single child list backs every
 * group. Subclasses supply getChildView and read mChildList by child position only, since ids here
 * are plain positions.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups (maps) with the controllers of the group that is open: the one child list holds the
 * controllers last loaded. A group row shows the group map's value under the name key.
 */
public abstract class DeviceGroupAdapter extends BaseExpandableListAdapter {

    protected final Activity mActivity;
    protected final ArrayList<HashMap<String, String>> mParentList;
    protected final ArrayList<HashMap<String, String>> mChildList;
    /**
     * Key in each group map that holds the group title, such as groupName or userName.
     */
    private final String mNameKey;

    protected DeviceGroupAdapter(Activity activity, ArrayList<HashMap<String, String>> parentList,
                                 ArrayList<HashMap<String, String>> childList, String nameKey) {
        mActivity = activity;
        mParentList = parentList;
        mChildList = childList;
        mNameKey = nameKey;
    }

    @Override
    public int getGroupCount() {
        return mParentList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group reports the same count. An empty child list therefore shows no rows under
        // whichever group is opened.
        return mChildList.size();
    }

    @Override
    public HashMap<String, String> getGroup(int groupPosition) {
        return mParentList.get(groupPosition);
    }

    @Override
    public HashMap<String, String> getChild(int groupPosition, int childPosition) {
        // groupPosition is ignored, matching getChildrenCount.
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
            // The layout is inflated only when no recycled view is passed. Its root must be a
            // TextView, because the line below casts the whole view to one.
            view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_device_group, parent, false);
        }
        ((TextView) view).setText(mParentList.get(groupPosition).get(mNameKey));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}

/*
 * Passes the category names and their node maps to HeaderChildAdapter and reads them back through
 * getGroup, getChild and getChildrenCount. Each group row routes its three actions through one
 * shared click listener. Each node row gets a Spinner listing slots 1 to the group's child count,
 * with the node's current slot preselected. A different pick reports the chosen 0-based slot to
 * CommonIdCallBack.doOrderChangeView, and the reordering itself is left to the callback.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Common ID settings of a controller: a group per category with its submit, reset and view
 * actions, a row per node (name, own category, serial number) with a position picker that moves
 * the node to another slot of its group.
 */
public class CommonIdAdapter extends HeaderChildAdapter {

    /** What the screen does with a category or a node. */
    public interface CommonIdCallBack {
        void doResetView(String categoryName, int groupPosition);

        void doSubmitView(String categoryName, int groupPosition);

        /** Moves the node with the serial number to slot positionId (0-based) of the group. */
        void doOrderChangeView(String categoryName, String serialNo, HashMap<String, String> map, int groupPosition,
                               int positionId);

        void doView(String categoryName, int groupPosition);
    }

    private Activity mActivity;
    private LayoutInflater mLayoutInflater;
    private CommonIdCallBack mCallBack;

    public CommonIdAdapter(Activity activity, CommonIdCallBack callBack, List<String> listDataHeader,
                           HashMap<String, ArrayList<HashMap<String, String>>> listDataChild) {
        super(listDataHeader, listDataChild);
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(activity);
        mCallBack = callBack;
    }

    /**
     * Child rows take no list selection; input on them goes through the Spinner only.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_group_common_id, parent, false);
        }
        final String categoryName = getGroup(groupPosition);
        ((TextView) convertView.findViewById(R.id.tv_common_category)).setText(categoryName);
        // One listener serves all three buttons and dispatches on the clicked view's id;
        // tv_common_view, like any id other than submit or reset, falls to doView.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_common_submit) {
                    mCallBack.doSubmitView(categoryName, groupPosition);
                } else if (v.getId() == R.id.tv_common_reset) {
                    mCallBack.doResetView(categoryName, groupPosition);
                } else {
                    mCallBack.doView(categoryName, groupPosition);
                }
            }
        };
        convertView.findViewById(R.id.tv_common_submit).setOnClickListener(listener);
        convertView.findViewById(R.id.tv_common_reset).setOnClickListener(listener);
        convertView.findViewById(R.id.tv_common_view).setOnClickListener(listener);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_common_id, parent, false);
        }
        // Row keys read here are nodeName, inSideCategoryName and serialNo; the whole map is also
        // passed to the order callback.
        final HashMap<String, String> node = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.tv_common_node_name)).setText(node.get("nodeName"));
        ((TextView) convertView.findViewById(R.id.tv_common_node_category)).setText(node.get("inSideCategoryName"));
        ((TextView) convertView.findViewById(R.id.tv_common_serial_no)).setText(node.get("serialNo"));

        // Labels are 1-based while Spinner indices are 0-based: in a group of 3 the labels are
        // "1", "2", "3", and the node at childPosition 1 shows "2".
        List<String> positions = new ArrayList<>();
        for (int i = 1; i <= getChildrenCount(groupPosition); i++) {
            positions.add(String.valueOf(i));
        }
        Spinner order = convertView.findViewById(R.id.sp_common_order);
        // The old listener is removed first so that setting the adapter and selection on a
        // recycled Spinner can't report a move for the row it showed before.
        order.setOnItemSelectedListener(null);
        order.setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, positions));
        // Passing false selects without animation; the listener is attached only after this, so
        // the preselection is not itself reported as a move.
        order.setSelection(childPosition, false);
        order.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner also reports the row's own slot when it is laid out.
                if (position != childPosition) {
                    // Example: the node at childPosition 1 picks "3", so position is 2 and
                    // doOrderChangeView gets positionId 2; the group name is read again through
                    // getGroup.
                    mCallBack.doOrderChangeView(getGroup(groupPosition), node.get("serialNo"), node, groupPosition, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        return convertView;
    }
}

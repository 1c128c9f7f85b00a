/*
 * Shows the user's new nodes grouped by category. HeaderChildAdapter maps each category header to
 * its node maps. A group row shows the header and its child count, and a child row shows the
 * node's name and QR code. The row layout also has unmap and view icons, which are hidden here on
 * every bind. The rename icon and the row both send the same three node values to the callback and
 * differ only in the method called.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's new nodes by category: a group per category (with its node count), a row per node
 * (keys "nodeId", "nodeQRCode", "nodeName") with a rename icon. Tapping the row or the icon goes
 * to the callback.
 */
public class NewNodeAdapter extends HeaderChildAdapter {

    /** What the screen does with a node row. */
    public interface NewNodeCallBack {
        /** The rename icon. */
        void doClickView(String nodeId, String qrCode, String nodeName);

        /** The row: the node's details. */
        void doClickRow(String nodeId, String qrCode, String nodeName);
    }

    private LayoutInflater mLayoutInflater;
    private NewNodeCallBack mCallBack;

    public NewNodeAdapter(Activity activity, NewNodeCallBack callBack, List<String> listDataHeader,
                          HashMap<String, ArrayList<HashMap<String, String>>> listDataChild) {
        super(listDataHeader, listDataChild);
        mLayoutInflater = LayoutInflater.from(activity);
        mCallBack = callBack;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_group_node, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_node_group_name)).setText(getGroup(groupPosition));
        ((TextView) convertView.findViewById(R.id.tv_node_group_count)).setText(String.valueOf(getChildrenCount(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_node, parent, false);
        }
        // Declared final so both click listeners capture this row's map.
        final HashMap<String, String> node = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.tv_node_row_name)).setText(node.get("nodeName"));
        ((TextView) convertView.findViewById(R.id.tv_node_row_qrcode)).setText(node.get("nodeQRCode"));
        // Hidden on every bind, not only on inflate, so a recycled view never shows these icons.
        convertView.findViewById(R.id.iv_node_unmap).setVisibility(View.GONE);
        convertView.findViewById(R.id.iv_node_view).setVisibility(View.GONE);
        ImageView rename = convertView.findViewById(R.id.iv_node_rename);
        // Listeners are set on every bind, so a recycled view calls back with the node it now
        // shows, not the one it showed before.
        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.doClickView(node.get("nodeId"), node.get("nodeQRCode"), node.get("nodeName"));
            }
        });
        // A tap anywhere on the row outside the rename icon opens the node's details through
        // doClickRow.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.doClickRow(node.get("nodeId"), node.get("nodeQRCode"), node.get("nodeName"));
            }
        });
        return convertView;
    }
}

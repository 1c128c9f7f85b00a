package com.velrirel.drip.adapter;

import android.content.Context;

import com.velrirel.drip.model.NodeStatus;

import java.util.ArrayList;

/**
 * The node status grid: one cell per node with its name, zone and value, on the node's colour.
 */
public class NodeGridAdapter extends StatusGridAdapter<NodeStatus> {

    public NodeGridAdapter(Context context, ArrayList<NodeStatus> nodes) {
        super(context, nodes);
    }

    @Override
    protected void bind(ViewHolder holder, NodeStatus node) {
        holder.tvName.setText(node.getNodeName());
        holder.tvDetail.setText(node.getZoneNumber());
        holder.tvValue.setText(node.getNodeValue());
        holder.itemView.setBackgroundColor(parseColour(node.getNodeColour()));
    }
}

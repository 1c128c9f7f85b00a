package com.velrirel.drip.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.NodeStatus;

import java.util.ArrayList;

/**
 * The node status grid: one cell per node with its name, zone and value, on the node's colour.
 */
public class NodeGridAdapter extends RecyclerView.Adapter<NodeGridAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<NodeStatus> mNodes;

    public NodeGridAdapter(Context context, ArrayList<NodeStatus> nodes) {
        this.mContext = context;
        this.mNodes = nodes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.grid_item_status, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NodeStatus node = mNodes.get(position);
        holder.tvName.setText(node.getNodeName());
        holder.tvDetail.setText(node.getZoneNumber());
        holder.tvValue.setText(node.getNodeValue());
        holder.itemView.setBackgroundColor(StatusColour.parse(node.getNodeColour()));
    }

    @Override
    public int getItemCount() {
        return mNodes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvDetail, tvValue;

        ViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tv_grid_name);
            tvDetail = (TextView) view.findViewById(R.id.tv_grid_detail);
            tvValue = (TextView) view.findViewById(R.id.tv_grid_value);
        }
    }

    /** A status colour sent by the server ("#RRGGBB" or a colour name), grey when unreadable. */
    static class StatusColour {
        static int parse(String colour) {
            try {
                return Color.parseColor(colour);
            } catch (IllegalArgumentException | NullPointerException e) {
                return Color.LTGRAY;
            }
        }
    }
}

package com.velrirel.drip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.ZoneStatus;

import java.util.ArrayList;

/**
 * The zone (valve) status grid: one cell per zone with its number, run duration and flow, on the
 * zone's colour.
 */
public class ZoneGridAdapter extends RecyclerView.Adapter<ZoneGridAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<ZoneStatus> mZones;

    public ZoneGridAdapter(Context context, ArrayList<ZoneStatus> zones) {
        this.mContext = context;
        this.mZones = zones;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.grid_item_status, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ZoneStatus zone = mZones.get(position);
        holder.tvName.setText(zone.getZoneName());
        holder.tvDetail.setText(zone.getZoneDuration());
        holder.tvValue.setText(zone.getZoneFlow());
        holder.itemView.setBackgroundColor(NodeGridAdapter.StatusColour.parse(zone.getZoneColour()));
    }

    @Override
    public int getItemCount() {
        return mZones.size();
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
}

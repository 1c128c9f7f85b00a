package com.velrirel.drip.adapter;

import android.content.Context;

import com.velrirel.drip.model.ZoneStatus;

import java.util.ArrayList;

/**
 * The zone (valve) status grid: one cell per zone with its number, run duration and flow, on the
 * zone's colour.
 */
public class ZoneGridAdapter extends StatusGridAdapter<ZoneStatus> {

    public ZoneGridAdapter(Context context, ArrayList<ZoneStatus> zones) {
        super(context, zones);
    }

    @Override
    protected void bind(ViewHolder holder, ZoneStatus zone) {
        holder.tvName.setText(zone.getZoneName());
        holder.tvDetail.setText(zone.getZoneDuration());
        holder.tvValue.setText(zone.getZoneFlow());
        holder.itemView.setBackgroundColor(parseColour(zone.getZoneColour()));
    }
}
